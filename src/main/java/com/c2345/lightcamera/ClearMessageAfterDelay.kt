/*
 * Waits 2300 milliseconds, then clears the view model's message; cancelling the caller first skips
 * the clearing.
 */
package com.c2345.lightcamera

import kotlinx.coroutines.delay

suspend fun clearMessageAfterDelay(vm: CameraViewModel) {
    delay(2300)
    vm.clearMessage()
}
