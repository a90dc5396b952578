package com.c2345.lightcamera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Live composer: motion choice, ambient sound layers with their levels and the
// keep-original-audio switch; nothing is shown without an entry.
@Composable
fun LiveScreen(model: CameraViewModel, state: StudioState, entry: PhotoEntry?) {
    val item = entry ?: return
    val bitmap = rememberPhoto(model.store.file(item.current), error = model::error)
    // Keyed on the entry id, so opening another photo resets the motion, starting on SOURCE when
    // the entry already carries a live clip.
    val motionState = remember(item.id) { mutableStateOf(if (item.live != null) LiveMotion.SOURCE else LiveMotion.PARALLAX) }
    val environmentState = remember(item.id) { mutableStateOf(emptyList<SoundLayer>()) }
    // Not keyed on the entry, so the keep-original choice carries over when the entry changes
    // within this composition.
    val keepState = remember { mutableStateOf(true) }
    var motion by motionState
    var layers by environmentState
    var keepOriginal by keepState
    // SOURCE is offered only when the entry has a live clip or an original one; otherwise the
    // chips start at the other motions.
    val motions = LiveMotion.entries.filterNot { it == LiveMotion.SOURCE && item.originalLive == null && item.live == null }
    // A running job disables every control and shows the cancel button below.
    val enabled = state.busy == null

    Column(Modifier.fillMaxSize().navigationBarsPadding()) {
        WorkspaceHeader("Live 合成", { model.navigate(Page.PHOTO) }) {
            Button({
                // Layers go out as their titles joined in selection order, for example two picks
                // give "A、B".
                model.createLive(
                    LiveRequest(
                        motion = motion,
                        sound = layers.joinToString("、") { layer -> layer.title },
                        keepOriginal = keepOriginal,
                    ),
                )
            }, enabled = enabled) { Text("合成", color = Color.Black) }
        }
        PhotoCanvas(
            bitmap,
            Modifier.weight(1f),
            busy = state.busy,
            progress = state.progress,
        )
        // Height is capped and scrollable so the canvas above keeps its weighted share of the
        // screen.
        Column(Modifier.heightIn(max = 330.dp).verticalScroll(rememberScrollState()).padding(bottom = 10.dp)) {
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(motions) { value ->
                    FilterChip(motion == value, { motion = value }, { Text(value.title) }, enabled = enabled)
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("环境声音", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text("${layers.size} / 3", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            }
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                items(ambientSounds) { sound ->
                    val checked = layers.any { it.id == sound.id }
                    FilterChip(checked, {
                            // A chip toggles its layer: tapping a selected one removes it, and
                            // tapping a new one when three are already picked does nothing.
                            if (checked) {
                                layers = layers.filterNot { it.id == sound.id }
                            } else if (layers.size < 3) {
                                layers = layers + sound
                            }
                        }, { Text(sound.title) }, enabled = enabled)
                }
            }
            layers.forEach { layer ->
                Row(Modifier.padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(layer.title, Modifier.width(84.dp), fontSize = 12.sp)
                    Slider(
                        layer.level,
                        { value -> layers = layers.map { if (it.id == layer.id) it.copy(level = value) else it } },
                        enabled = enabled,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The switch appears only for SOURCE, but its last value is sent with every request.
            if (motion == LiveMotion.SOURCE) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("保留片段原声", Modifier.weight(1f), fontSize = 13.sp)
                    Switch(keepOriginal, { keepOriginal = it }, enabled = enabled, colors = greenSwitchColors())
                }
            }
            Text(
                if (motion == LiveMotion.SOURCE) "使用已拍摄的动态片段" else "由照片在本机合成轻微运动，原片保留",
                Modifier.padding(horizontal = 22.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 12.sp,
            )
            if (!enabled) TextButton(model::cancel, Modifier.align(Alignment.CenterHorizontally)) { Text("取消") }
        }
    }
}
