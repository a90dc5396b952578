/*
 * Maps taps on the photo to zoom and hold: a double tap toggles zoom between 1 and 2.5 and
 * recenters the pan, and a long press sends true to hold.
 */
package com.c2345.lightcamera

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.handlePhotoTaps(zoom: MutableFloatState, pan: MutableState<Offset>, hold: State<((Boolean) -> Unit)?>) {
    detectTapGestures(
        onDoubleTap = {
            zoom.floatValue = if (zoom.floatValue > 1f) 1f else 2.5f
            pan.value = Offset.Zero
        },
        onLongPress = { hold.value?.invoke(true) },
        onPress = {
            try {
                // The finally block runs on release or cancellation, so every press, even a plain
                // tap, ends with hold receiving false.
                tryAwaitRelease()
            } finally {
                hold.value?.invoke(false)
            }
        },
    )
}
