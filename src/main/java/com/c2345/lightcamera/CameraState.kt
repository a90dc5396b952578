package com.c2345.lightcamera

import android.graphics.Bitmap

/** Снимок состояния камеры. */
data class CameraState(
    val ready: Boolean = false,
    val busy: Boolean = false,
    val zoom: Float = 1f,
    val minimum: Float = 1f,
    val maximum: Float = 1f,
    val exposure: Int = 0,
    val exposureMin: Int = 0,
    val exposureMax: Int = 0,
    val exposureStep: Float = 0f,
    val focusX: Float? = null,   // точка фокуса
    val focusY: Float? = null,
    val focusing: Boolean = false,
    val focusLocked: Boolean = false,
    val nightAvailable: Boolean = false,
    val focal35: Float? = null,
    val preview: Bitmap? = null,
    val error: String? = null,
    val previewError: String? = null,
    val streaming: Boolean = false,
)
