/*
 * Turns a coarse subject mask into a soft matte that follows edges in the photo. refine erodes the
 * mask, shrinks the photo to at most 960 pixels on its longer side, then runs a guided filter with
 * the photo's luminance as guide and sharpens the output. mean supplies every radius-4 box
 * average. The result has the scaled photo's size.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object SubjectMatte {
    fun refine(source: Bitmap, mask: GrayMap): GrayMap {
        // 3x3 erosion of the mask
        val safe = FloatArray(mask.values.size)
        for (y in 0 until mask.height) for (x in 0 until mask.width) {
            var value = 1f
            for (oy in -1..1) for (ox in -1..1) value = minOf(value,
                mask.values[(y + oy).coerceIn(0, mask.height - 1) * mask.width + (x + ox).coerceIn(0, mask.width - 1)])
            safe[y * mask.width + x] = value
        }
        val conservative = GrayMap(mask.width, mask.height, safe)
        // Caps the longer side at 960: a 4000x3000 photo gets scale 0.24 and becomes 960x720,
        // while smaller photos keep their size.
        val scale = minOf(1f, 960f / maxOf(source.width, source.height))
        val width = (source.width * scale).roundToInt()
        val height = (source.height * scale).roundToInt()
        val scaled = Bitmap.createScaledBitmap(source, width, height, true)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        // createScaledBitmap can hand back the source itself when no resize is needed, so only a
        // separate copy is recycled.
        if (scaled !== source) scaled.recycle()
        val image = FloatArray(pixels.size) { index ->
            (Color.red(pixels[index]) * 0.2126f + Color.green(pixels[index]) * 0.7152f +
                Color.blue(pixels[index]) * 0.0722f) / 255f
        }
        // Reads the eroded mask at each pixel centre in normalized coordinates, so mask and photo
        // sizes may differ.
        val guide = FloatArray(pixels.size) { index ->
            conservative.sample((index % width + 0.5f) / width, (index / width + 0.5f) / height)
        }
        // Guided filter with the luminance as guide image
        val meanI = mean(image, width, height, 4); val meanP = mean(guide, width, height, 4)
        val meanIP = mean(FloatArray(image.size) { image[it] * guide[it] }, width, height, 4)
        val meanII = mean(FloatArray(image.size) { image[it] * image[it] }, width, height, 4)
        // meanIP becomes the slope a and meanII the offset b, and b reads the new a, so the order
        // matters. The 0.0015 term keeps a finite in flat windows.
        for (i in meanI.indices) {
            val scale2 = 0.0015f
            meanIP[i] = (meanIP[i] - meanI[i] * meanP[i]) / (max(0f, meanII[i] - meanI[i] * meanI[i]) + scale2)
            meanII[i] = meanP[i] - meanIP[i] * meanI[i]
        }
        val meanA = mean(meanIP, width, height, 4); val meanB = mean(meanII, width, height, 4)
        for (i in image.indices) {
            // Stretches 0.06..0.94 onto 0..1 before smoothstep, e.g. a filtered 0.28 gives 0.25,
            // then 0.15625.
            val value = ((meanA[i] * image[i] + meanB[i] - 0.06f) / 0.88f).coerceIn(0f, 1f)
            guide[i] = value * value * (3 - 2 * value)
        }
        return GrayMap(width, height, guide)
    }

    // Separable box mean with radius r, clamped at the borders
    private fun mean(input: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val horizontal = FloatArray(input.size); val output = FloatArray(input.size)
        for (y in 0 until h) {
            var sum = 0f
            for (x in 0..min(r, w - 1)) sum += input[y * w + x]
            for (x in 0 until w) {
                val index = y * w + x; val right = min(w - 1, x + r); val left = max(0, x - r)
                // Divides by the samples inside the image: with r = 4, x = 0 averages five.
                horizontal[index] = sum / (right - left + 1)
                if (x - r >= 0) sum -= input[index - r]
                if (x + r + 1 < w) sum += input[index + r + 1]
            }
        }
        for (x in 0 until w) {
            var sum = 0f
            for (y in 0..min(r, h - 1)) sum += horizontal[y * w + x]
            for (y in 0 until h) {
                val index = y * w + x; val bottom = min(h - 1, y + r); val top = max(0, y - r)
                output[index] = sum / (bottom - top + 1)
                if (y - r >= 0) sum -= horizontal[index - r * w]
                if (y + r + 1 < h) sum += horizontal[index + (r + 1) * w]
            }
        }
        return output
    }
}
