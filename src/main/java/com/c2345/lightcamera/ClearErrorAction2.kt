/*
 * Gives the view model's clearError as a no-argument callback to pass around.
 */
package com.c2345.lightcamera

private fun CameraViewModel.clearErrorAction(): () -> Unit = ::clearError
