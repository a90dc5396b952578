/*
 * Waits until the press is released or cancelled, then passes false to the hold callback, if one
 * is set.
 */
package com.c2345.lightcamera

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State

private suspend fun PressGestureScope.awaitHoldRelease(hold: State<((Boolean) -> Unit)?>) {
    try {
        tryAwaitRelease()
    } finally {
        hold.value?.invoke(false)
    }
}
