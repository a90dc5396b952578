/*
 * Moves a shared split fraction with horizontal drags, consuming each move so other handlers don't
 * receive it.
 */
package com.c2345.lightcamera

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.handlePhotoDrag(fraction: MutableFloatState, width: MutableFloatState) {
    detectHorizontalDragGestures { change, dragAmount ->
        change.consume()
        // Pixels become a share of width: 50 px over a width of 500 adds 0.1, then the result is
        // clamped.
        fraction.floatValue = (fraction.floatValue + dragAmount / width.floatValue).coerceIn(0.02f, 0.98f)
    }
}
