package com.c2345.lightcamera

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

fun CameraViewModel.work(block: suspend () -> Unit) {
    viewModelScope.launch {
        try {
            block()
        } catch (cancel: CancellationException) {
            // Cancellation is passed on; only real failures are shown to the user
            throw cancel
        } catch (failure: Exception) {
            // Failures without a message still get a fallback text.
            state.value = state.value.copy(message = failure.message ?: "处理没有完成，请重试")
        } finally {
            // Runs after success, failure or cancellation, so busy and progress never stay set.
            state.value = state.value.copy(busy = null, progress = null)
        }
    }
}
