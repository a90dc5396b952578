/*
 * Turns horizontal drags into switching style mode on or off. A leftward drag turns style mode on,
 * opens the style panel and stores the current preview frame as the sample. A rightward drag turns
 * both off and resets the selected look to original.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class StyleSwipeHandler(
    private val preview: PreviewView,
    private val styleMode: MutableState<Boolean>,
    private val styleOpen: MutableState<Boolean>,
    private val sample: MutableState<Bitmap?>,
    private val selected: MutableState<Look>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures { change, dragAmount ->
            if (abs(dragAmount) > 10f) {
                change.consume()
                styleMode.value = dragAmount < 0
                styleOpen.value = styleMode.value
                if (styleMode.value) sample.value = preview.bitmap
                else selected.value = Look.original
            }
        }
    }
}
