/*
 * Holds a row-major grid of floats, one per pixel, that can be read with bilinear interpolation at
 * normalized coordinates. It can also be turned into an opaque grayscale bitmap.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap
import kotlin.math.min
import kotlin.math.roundToInt

data class GrayMap(val width: Int, val height: Int, val values: FloatArray) {
    /**
     * u and v map 0..1 onto the pixel centers and are clamped. With width 3 and u 0.75, x is 1.5,
     * so left is 1, right is 2 and fx is 0.5.
     */
    fun sample(u: Float, v: Float): Float {
        val x = (u * (width - 1)).coerceIn(0f, width - 1f)
        val y = (v * (height - 1)).coerceIn(0f, height - 1f)
        val left = x.toInt(); val top = y.toInt()
        val right = min(width - 1, left + 1); val bottom = min(height - 1, top + 1)
        val fx = x - left; val fy = y - top
        val upper = values[top * width + left] * (1f - fx) + values[top * width + right] * fx
        val lower = values[bottom * width + left] * (1f - fx) + values[bottom * width + right] * fx
        return upper * (1f - fy) + lower * fy
    }

    fun bitmap(): Bitmap {
        val pixels = IntArray(values.size)
        for (i in values.indices) {
            // Values are clamped to 0..1 and scaled, so 0.5 becomes gray level 128; values.size
            // must equal width × height.
            val g = (values[i].coerceIn(0f, 1f) * 255).roundToInt()
            pixels[i] = (0xff shl 24) or (g shl 16) or (g shl 8) or g
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
