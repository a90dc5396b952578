/*
 * Wraps the view model's clearReport as a no-argument callback to hand on.
 */
package com.c2345.lightcamera

private fun CameraViewModel.clearReportAction(): () -> Unit = ::clearReport
