package com.c2345.lightcamera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

// 选择滤镜后写回配方
private fun onLookSelected(model: CameraViewModel, state: StudioState, look: Look) {
    // Each update copies state.recipe, so every other field keeps the value from that snapshot.
    model.updateRecipe(state.recipe.copy(look = look))
}

// 点击选项即切换为当前选中项
private fun onOptionClick(label: String, selected: MutableState<String>) {
    selected.value = label
}

// 选项标签（选中时高亮）
@Composable
private fun RowScope.editorOptionLabel(label: String, selected: MutableState<String>) {
    val active = selectedValue(selected) == label
    // Unselected labels keep the current content color at half opacity.
    Text(
        text = label, fontSize = 12.sp,
        color = LocalContentColor.current.copy(alpha = if (active) 1f else 0.5f)
    )
}

// 滑杆数值按当前选项写入对应参数，其余选项写入最后一项
private fun onSliderChange(model: CameraViewModel, state: StudioState, selected: MutableState<String>, value: Float) {
    // Labels are matched as exact strings, so any label not listed here, including a misspelled
    // one, writes to grain.
    when (selectedValue(selected)) {
        "曝光" -> model.updateRecipe(state.recipe.copy(exposure = value))
        "强度" -> model.updateRecipe(state.recipe.copy(intensity = value))
        "冷暖" -> model.updateRecipe(state.recipe.copy(warmth = value))
        else -> model.updateRecipe(state.recipe.copy(grain = value))
    }
}

private fun selectedValue(state: MutableState<String>): String = state.value
