/*
 * Runs a named tool on a photo entry: it loads the base bitmap on IO, then stores either an
 * analysis report or the processed result for the editor.
 */
package com.c2345.lightcamera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun CameraViewModel.tool(name: String, entry: PhotoEntry) {
    work(name) {
        val base = withContext(Dispatchers.IO) { toolBase(this@tool, entry) }
        if (name == "分析照片") {
            val faces = intelligence.faces(base)
            val report = withContext(Dispatchers.Default) { toolReport(this@tool, base, faces) }
            // Only this branch recycles base, because the editor branch keeps it in state.
            base.recycle()
            state.value = state.value.copy(report = report)
            return@work
        }
        val result = withContext(Dispatchers.Default) { applyTool(name, base) }
        state.value = state.value.copy(
            page = Page.EDITOR, base = base, result = result, editTitle = name,
            transparent = name == "提取主体" || store.file(entry.current).extension == "png", compare = true
        )
    }
}
