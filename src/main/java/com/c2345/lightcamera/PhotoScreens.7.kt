package com.c2345.lightcamera

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.c2345.lightcamera.R

@Composable
fun SettingsScreen(vm: CameraViewModel) {
    val context = LocalContext.current
    // Read once when this screen enters composition, defaulting to on when the key has never been
    // written.
    var autoSave by remember { mutableStateOf(vm.preferences.getBoolean("autoSave", true)) }
    // License text shown in the dialog; null while the dialog is closed
    var showLicense by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().navigationBarsPadding()) {
        WorkspaceHeader("设置", { vm.navigate(Page.PHOTOS) })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("自动保存到系统相册", fontSize = 15.sp)
                    Text("拍摄和保存修改时", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
                }
                // The local state and the stored preference are updated together, so the switch
                // never shows a value that was not persisted; apply() writes asynchronously.
                Switch(
                    autoSave,
                    { autoSave = it; vm.preferences.edit().putBoolean("autoSave", it).apply() },
                    colors = greenSwitchColors(),
                )
            }
            HorizontalDivider()
            SettingRow("外观", "跟随系统", {})
            Spacer(Modifier.height(28.dp))
            Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.brand_icon), null, Modifier.size(52.dp))
                Column { Text("轻相机", fontWeight = FontWeight.SemiBold, fontSize = 20.sp); Text("Android 0.1.0 (1)", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp) }
            }
            // Each row hands its path segment to openLink.
            listOf("官方网站" to "", "关于我们" to "about/", "联系我们" to "contact/", "使用条款" to "terms/", "隐私政策" to "privacy/").forEach { (title, path) ->
                SettingRow(title, "↗") { openLink(context, path, vm) }
            }
            // The scope from rememberCoroutineScope is cancelled when this screen leaves
            // composition. A non-null result opens the dialog below.
            SettingRow("第三方许可", "›") { openLicense(scope, context) { showLicense = it } }
        }
    }
    // showLicense is a delegated property, so Kotlin cannot smart-cast it after this null check
    // and the dialog text needs !!.
    if (showLicense != null) {
        // The license text is capped at 440dp with its own scroll so long text scrolls inside the
        // dialog instead of stretching it. Dismissing or closing resets it to null.
        AlertDialog(
            onDismissRequest = { showLicense = null },
            confirmButton = { TextButton({ showLicense = null }) { Text("关闭") } },
            title = { Text("第三方许可") },
            text = { SelectionContainer { Text(showLicense!!, Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), fontSize = 12.sp) } },
        )
    }
}
