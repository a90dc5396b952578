/*
 * Disposes a Compose effect by unbinding the view model's camera.
 */
package com.c2345.lightcamera

import androidx.compose.runtime.DisposableEffectResult

class CameraUnbinder(private val vm: CameraViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.camera.unbind()
    }
}
