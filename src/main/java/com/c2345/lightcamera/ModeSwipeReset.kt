/*
 * Disposes a Compose effect by setting the camera's mode-swipe callback to null.
 */
package com.c2345.lightcamera

import androidx.compose.runtime.DisposableEffectResult

class ModeSwipeReset(private val vm: CameraViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.camera.onModeSwipe = null
    }
}
