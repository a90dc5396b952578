package com.c2345.lightcamera

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun SettingRow(title: String, detail: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all leftover width, pushing the detail text to the row's end.
        Text(title, modifier = Modifier.weight(1f), fontSize = 15.sp)
        Text(detail, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
    }
}

private fun autoSaveValue(s: MutableState<Boolean>): Boolean = s.value

private fun setAutoSave(s: MutableState<Boolean>, value: Boolean) { s.value = value }

private fun settingsTextValue(s: MutableState<String>): String = s.value

private fun setSettingsText(s: MutableState<String>, value: String) { s.value = value }

private fun onAutoSaveToggled(session: CameraViewModel, state: MutableState<Boolean>, value: Boolean) {
    setAutoSave(state, value)
    // The in-memory state changes first, so the UI reflects the toggle at once; apply() writes the
    // "autoSave" preference in the background and reports no failure.
    session.preferences.edit().putBoolean("autoSave", value).apply()
}

// Reports an error when no app can open the link.
private fun onOpenWebsiteClicked(owner: ColumnScope, context: Context, url: String, session: CameraViewModel) {
    // runCatching turns any exception from openWebsite into the same error message.
    runCatching { openWebsite(context, url) }.onFailure { session.error("没有可打开网页的浏览器") }
}

private fun onLaunchClicked(scope: CoroutineScope, context: Context, detail: MutableState<String>) {
    // The work runs in the caller's scope and is cancelled with it.
    scope.launch { settingsCoroutineAction(context, detail) }
}

private fun photoInfoText(s: State<String>): String = s.value

private fun setEditorText(s: MutableState<String>, value: String) { s.value = value }

fun setLiveMotion(s: MutableState<LiveMotion>, value: LiveMotion) { s.value = value }

fun setSoundLayers(s: MutableState<List<SoundLayer>>, value: List<SoundLayer>) { s.value = value }

fun livePlaybackCallback(s: State<(String) -> Unit>): (String) -> Unit = s.value

fun livePlaybackAction(s: State<() -> Unit>): () -> Unit = s.value
