/*
 * Produces a live clip for an entry. Source mode copies a stored clip as is. Other modes decode
 * the current photo, optionally add a depth map, and report busy text and progress through the
 * model state.
 */
package com.c2345.lightcamera

import java.io.File

/** 渲染一段动态画面；原始片段模式直接复制原片段 */
suspend fun buildLive(
    motion: LiveMotion, entry: PhotoEntry, model: CameraViewModel, output: File,
) {
    if (motion == LiveMotion.SOURCE) {
        // Prefers the original clip over the live one, and throws if neither exists.
        val source = entry.originalLive ?: entry.live ?: error("没有可用的原始片段")
        model.store.file(source).copyTo(output, overwrite = true)
        return
    }
    val bitmap = PhotoStore.decode(model.store.file(entry.current), edge = 2048)
    try {
        model.state.value = model.state.value.copy(busy = if (motion.depth) "分析画面层次" else "生成动态画面")
        val depth = if (motion.depth) model.intelligence.depth(bitmap) else null
        model.state.value = model.state.value.copy(busy = "生成动态画面")
        // Render progress is scaled by 0.8, so a value of 0.5 shows as 0.4.
        LiveVideo.render(bitmap, depth, motion, output) { progress ->
            model.state.value = model.state.value.copy(progress = progress * 0.8f)
        }
    } finally {
        // Recycled even when depth analysis or rendering throws.
        bitmap.recycle()
    }
}
