/*
 * Counts down on screen one second at a time, then captures and passes the result to the view
 * model with the look fixed at the call.
 */
package com.c2345.lightcamera

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun countdownCapture(
    vm: CameraViewModel,
    timer: MutableIntState,
    countdown: MutableIntState,
    live: MutableState<Boolean>,
    shotLook: Look,
) {
    // A timer of 0 skips the loop. A timer of 3 shows 3, 2 and 1, one second apart.
    for (second in timer.intValue downTo 1) {
        countdown.intValue = second
        delay(1_000)
    }
    countdown.intValue = 0
    vm.camera.capture(
        live.value,
        { video, first -> vm.captured(video, first, shotLook) },
        vm::error,
    )
}
