/*
 * Pairs a text string with an android.graphics.Rect box.
 */
package com.c2345.lightcamera

import android.graphics.Rect

data class TextRegion(val text: String, val box: Rect)
