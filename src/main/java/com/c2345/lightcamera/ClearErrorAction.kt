/*
 * Wraps the view model's clearError as a no-argument callback to hand on.
 */
package com.c2345.lightcamera

private fun CameraViewModel.clearErrorAction(): () -> Unit = ::clearError
