/*
 * Disposal result that clears the keep-screen-on flag from the window, and does nothing when the
 * window is null.
 */
package com.c2345.lightcamera

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class WindowFlagDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
