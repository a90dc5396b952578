/*
 * Holds the screen's state as one immutable value, and every field has a default, so StudioState()
 * describes a start on the camera page with no images, errors or text regions.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap

data class StudioState(
    val page: Page = Page.CAMERA,
    val selected: String? = null,
    val busy: String? = null,
    val progress: Float? = null,
    val error: String? = null,
    val message: String? = null,
    val base: Bitmap? = null,
    val result: Bitmap? = null,
    val editTitle: String = "风格",
    val recipe: Adjustments = Adjustments(),
    val transparent: Boolean = false,
    val textRegions: List<TextRegion> = emptyList(),
    val textSize: Pair<Int, Int>? = null,
    val report: String? = null,
    val compare: Boolean = false,
    val rendering: Boolean = false,
)
