/*
 * Gives the view model's clearReport as a no-argument callback to pass around.
 */
package com.c2345.lightcamera

private fun CameraViewModel.clearReportAction(): () -> Unit = ::clearReport
