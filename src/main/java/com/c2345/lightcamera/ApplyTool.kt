/*
 * Maps a tool name to one processor call, passing foreground or face data from intelligence where
 * that tool needs it; any other name throws IllegalArgumentException.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap

internal suspend fun CameraViewModel.applyTool(name: String, base: Bitmap): Bitmap =
    when (name) {
        "自然增强" -> processor.enhance(base)
        "自然降噪" -> processor.denoise(base)
        "提取主体" -> processor.cutout(base, intelligence.foreground(base))
        "人像精调" -> processor.portrait(base, intelligence.faces(base))
        "自动构图" -> processor.compose(base, intelligence.foreground(base), intelligence.faces(base))
        else -> throw IllegalArgumentException("未知的照片工具")
    }
