package com.c2345.lightcamera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Compare
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Save needs a result and no pending work or render. Cancel appears only while busy.
 */
@Composable
fun EditorScreen(vm: CameraViewModel, ui: StudioState) {
    // The adjustment currently edited by the slider in the style panel.
    val state = remember { mutableStateOf("强度") }; Column(Modifier.fillMaxSize().navigationBarsPadding()) { WorkspaceHeader(ui.editTitle, { vm.navigate(Page.PHOTO) }) { QuietButton(Icons.Outlined.Compare, "对比", vm::showOriginal, ui.busy == null); TextButton(onClick = vm::save, enabled = ui.result != null && ui.busy == null && !ui.rendering, modifier = Modifier.testTag("保存修改")) { Text("保存", fontWeight = FontWeight.SemiBold) } }
        // A busy message takes priority over the rendering label. Null leaves the canvas without
        // an overlay.
        PhotoCanvas(ui.result, Modifier.weight(1f), ui.base, ui.compare, ui.busy ?: if (ui.rendering) "调整中" else null, ui.progress)
        // The style panel is capped at 280dp and scrolls, so the canvas keeps the rest of the
        // height.
        if (ui.editTitle == "风格") Column(Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) { StyleStrip(ui.base, ui.recipe.look, vm.processor) { vm.selectLook(it) }; Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) { listOf("强度", "曝光", "冷暖", "饱和").forEach { s -> TextButton(onClick = { state.value = s }) { Text(s, fontWeight = if (state.value == s) FontWeight.SemiBold else FontWeight.Normal) } } }
            // Each label maps to its own range, and an unmatched label falls to saturation at
            // 0..2. The read and the write must list the same labels, or the slider would show one
            // field and change another. The readout has two decimals, so an exposure of -1.5 shows
            // as "-1.50".
            val value = when (state.value) { "强度" -> ui.recipe.intensity; "曝光" -> ui.recipe.exposure; "冷暖" -> ui.recipe.warmth; else -> ui.recipe.saturation }; Row(Modifier.padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) { Slider(value = value, onValueChange = { when (state.value) { "强度" -> vm.intensity(it); "曝光" -> vm.exposure(it); "冷暖" -> vm.warmth(it); else -> vm.saturation(it) } }, modifier = Modifier.weight(1f), enabled = ui.busy == null, valueRange = when (state.value) { "曝光" -> -2f..2f; "冷暖" -> -1f..1f; "强度" -> 0f..1f; else -> 0f..2f }); Text(String.format("%.2f", value), Modifier.width(52.dp).padding(start = 10.dp), fontSize = 12.sp) } }
        else Text("左右拖动查看差异 · 双指放大检查细节", Modifier.align(Alignment.CenterHorizontally).padding(18.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp); if (ui.busy != null) { TextButton(vm::cancel, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("取消生成") } } } }
