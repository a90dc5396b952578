/*
 * Applies pinch and pan gestures to shared zoom and pan state, keeping zoom between 1 and 6 and
 * the pan inside the enlarged image's overhang.
 */
package com.c2345.lightcamera

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.handlePhotoTransform(height: Float, zoom: MutableFloatState, pan: MutableState<Offset>, width: MutableFloatState) {
    detectTransformGestures(panZoomLock = false) { _, panChange, zoomChange, _ ->
        zoom.floatValue = (zoom.floatValue * zoomChange).coerceIn(1f, 6f)
        // At zoom 1 the image fits its box, so any leftover pan is reset.
        if (zoom.floatValue == 1f) {
            pan.value = Offset.Zero
        } else {
            // Pan can reach half the extra size: a width of 400 at zoom 2 allows x from -200 to
            // 200.
            pan.value = Offset(
                x = (pan.value.x + panChange.x).coerceIn(-width.floatValue * (zoom.floatValue - 1) / 2, width.floatValue * (zoom.floatValue - 1) / 2),
                y = (pan.value.y + panChange.y).coerceIn(-height * (zoom.floatValue - 1) / 2, height * (zoom.floatValue - 1) / 2),
            )
        }
    }
}
