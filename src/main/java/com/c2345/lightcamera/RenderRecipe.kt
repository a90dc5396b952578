/*
 * Re-renders the loaded base with new adjustments off the main thread, and does nothing when no
 * base is loaded.
 */
package com.c2345.lightcamera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun CameraViewModel.updateRecipe(recipe: Adjustments) {
    val base = state.value.base ?: return
    work {
        val result = withContext(Dispatchers.Default) { processor.render(base, recipe) }
        state.value = state.value.copy(result = result)
    }
}
