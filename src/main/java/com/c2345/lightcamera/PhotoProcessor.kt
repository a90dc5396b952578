/*
 * Produces new bitmaps from pixel arrays: colour looks, an automatic tone curve, edge-aware
 * smoothing, warm lifting around faces, alpha cutouts from a matte, subject-centred crops, and a
 * text report. Most public methods copy pixels into an IntArray, change them, and build a new
 * ARGB_8888 bitmap, keeping each source alpha byte. Lookup tables for table-based looks are
 * decoded from assets on first use and shared through a concurrent cache. The index tables used
 * for interpolation are computed once per instance. enhance and denoise are suspend functions that
 * check for cancellation as they go. Failures surface as IllegalArgumentException carrying
 * user-facing messages.
 */
package com.c2345.lightcamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive

class PhotoProcessor(private val context: Context) {
    /**
     * Decoded lookup tables keyed by Look, so each asset is decoded once per processor, even
     * across threads.
     */
    private val tables = ConcurrentHashMap<Look, IntArray>()
    /**
     * Grid cell below each channel value: value*32/255, truncated. For 200 that is 25.098, so the
     * cell is 25 with distance 0.098 and the upper index 26. For 255 it is 32, and highIndex
     * clamps to 32 with distance 0.
     */
    private val lowIndex = IntArray(levels) { ((it * (gridSize - 1f)) / 255f).toInt() }
    private val highIndex = IntArray(levels) { min(gridSize - 1, lowIndex[it] + 1) }
    private val distance = FloatArray(levels) { ((it * (gridSize - 1f)) / 255f) - lowIndex[it] }

    /**
     * Decodes the asset, copies its pixels and recycles the bitmap. sample can index up to
     * 33*33*33-1, so the image must hold at least 35937 pixels. A missing or undecodable asset
     * throws.
     */
    private fun table(look: Look): IntArray = tables[look] ?: context.assets.open("looks/${look.name}.png")
        .use { BitmapFactory.decodeStream(it) }
        ?.let {
            val values = IntArray(it.width * it.height)
            it.getPixels(values, 0, it.width, 0, 0, it.width, it.height)
            it.recycle()
            // If another thread stored a table first, its array wins, so every caller shares one
            // instance.
            tables.putIfAbsent(look, values) ?: values
        }
        ?: throw IllegalArgumentException("相机风格资源缺失")

    // The lookup grid is stored as one plane per green level, each plane holding blue rows of red values.
    private fun sample(table: IntArray, shift: Int, r: Int, g: Int, b: Int) =
        ((table[g * gridSize * gridSize + b * gridSize + r] shr shift) and 255).toFloat()

    // Trilinear interpolation between the neighbouring grid points of the colour.
    private fun lookup(table: IntArray, r: Int, g: Int, b: Int, shift: Int): Float {
        val wr = distance[r]
        val wg = distance[g]
        val wb = distance[b]
        // Blends the four red-green corners at one blue index, first along red and then along
        // green.
        fun plane(blue: Int): Float {
            val layerA = sample(table, shift, lowIndex[r], lowIndex[g], blue) * (1f - wr) + sample(table, shift, highIndex[r], lowIndex[g], blue) * wr
            val layerB = sample(table, shift, lowIndex[r], highIndex[g], blue) * (1f - wr) + sample(table, shift, highIndex[r], highIndex[g], blue) * wr
            return layerA * (1f - wg) + layerB * wg
        }
        // The two blue planes are then blended by the blue fraction, giving eight samples per
        // channel.
        return plane(lowIndex[b]) * (1f - wb) + plane(highIndex[b]) * wb
    }

    /**
     * Order is look, then saturation, then exposure, then warmth, with clamping only at the end.
     * Intermediate values may leave 0..255 without being lost.
     */
    fun render(source: Bitmap, recipe: Adjustments): Bitmap {
        val pixels = IntArray(source.width * source.height)
        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
        val result = IntArray(pixels.size)
        // Looks with a non-empty brand use a lookup table. All others use the formulas below, and
        // unmatched looks are left unchanged.
        val table = if (recipe.look.brand.isNotEmpty()) table(recipe.look) else null
        // Exposure is in stops divided by 2.2. An exposure of 1 gives 2^0.4545 ≈ 1.37.
        val exposureGain = 2.0.pow((recipe.exposure / 2.2f).toDouble()).toFloat()
        for (index in pixels.indices) {
            val color = pixels[index]
            val r0 = Color.red(color)
            val g0 = Color.green(color)
            val b0 = Color.blue(color)
            var r = r0.toFloat()
            var g = g0.toFloat()
            var b = b0.toFloat()
            if (table != null) {
                // The table value is the target, and intensity blends toward it: 0 keeps the pixel
                // and 1 uses the table fully. Shifts 16, 8 and 0 pick red, green and blue.
                r += (lookup(table, r0, g0, b0, 16) - r) * recipe.intensity
                g += (lookup(table, r0, g0, b0, 8) - g) * recipe.intensity
                b += (lookup(table, r0, g0, b0, 0) - b) * recipe.intensity
            } else {
                // Rec. 709 luma of the original pixel, used by cinema and noir.
                val y = 0.2126f * r + 0.7152f * g + 0.0722f * b
                when (recipe.look) {
                    Look.clear -> {
                        // Contrast stretches around 128 and then lifts. At intensity 1, a value of
                        // 200 becomes 72*1.08+128+3 = 208.76.
                        val contrast = 1f + 0.08f * recipe.intensity
                        val lift = 3f * recipe.intensity
                        r = ((r - 128f) * contrast) + 128f + lift
                        g = ((g - 128f) * contrast) + 128f + lift
                        b = ((b - 128f) * contrast) + 128f + lift
                    }
                    Look.film -> {
                        // Scales each channel down and raises its floor, blue the most. At
                        // intensity 1, black becomes (12,10,9) and white becomes about
                        // (246.6,239.5,230.9).
                        r = r * (1f - 0.08f * recipe.intensity) + 12f * recipe.intensity
                        g = g * (1f - 0.10f * recipe.intensity) + 10f * recipe.intensity
                        b = b * (1f - 0.13f * recipe.intensity) + 9f * recipe.intensity
                    }
                    Look.cinema -> {
                        r += 10f * recipe.intensity
                        g += 2f * recipe.intensity
                        // Blue rises in shadows and falls in highlights: +10 at y 0, 0 at y 128,
                        // about -9.9 at y 255.
                        b += 10f * (1f - y / 128f) * recipe.intensity
                    }
                    Look.noir -> {
                        // Blends each channel toward luma; intensity 1 gives pure grey.
                        r += (y - r) * recipe.intensity
                        g += (y - g) * recipe.intensity
                        b += (y - b) * recipe.intensity
                    }
                    Look.comic -> {
                        // Posterizes to steps of 42 offset by 15: 100 becomes 99. 255 becomes 267,
                        // which the final clamp brings back to 255.
                        val levelR = (r0 / 42 * 42 + 15).toFloat()
                        val levelG = (g0 / 42 * 42 + 15).toFloat()
                        val levelB = (b0 / 42 * 42 + 15).toFloat()
                        r += (levelR - r) * recipe.intensity
                        g += (levelG - g) * recipe.intensity
                        b += (levelB - b) * recipe.intensity
                    }
                    Look.pointillism -> {
                        // Tiles the image into square cells; px and py are the offset from the
                        // cell centre. Width 1800 gives size 10, offsets -5..4 and a threshold of
                        // 20. A corner at (-5,-5) has 50 > 20, so it is darkened by 24% at
                        // intensity 1.
                        val size = max(3, source.width / 180)
                        val px = index % source.width % size - size / 2
                        val py = index / source.width % size - size / 2
                        val gap = if (px * px + py * py > size * size / 5) 1f - 0.24f * recipe.intensity else 1f
                        r *= gap
                        g *= gap
                        b *= gap
                    }
                    else -> Unit
                }
            }
            // Saturation scales distance from the luminance of the post-look colour: 0 gives grey
            // and 1 leaves it unchanged.
            val luminance = 0.2126f * r + 0.7152f * g + 0.0722f * b
            val saturation = recipe.saturation
            r = luminance + (r - luminance) * saturation
            g = luminance + (g - luminance) * saturation
            b = luminance + (b - luminance) * saturation
            r *= exposureGain
            g *= exposureGain
            b *= exposureGain
            // Warmth is applied after exposure, so its 15-per-unit shift from blue to red is not
            // scaled by the gain.
            b -= recipe.warmth * 15f
            r += recipe.warmth * 15f
            result[index] = Color.argb(color ushr 24, r.roundToInt().coerceIn(0, 255), g.roundToInt().coerceIn(0, 255), b.roundToInt().coerceIn(0, 255))
        }
        return Bitmap.createBitmap(result, source.width, source.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Builds one 256-entry tone curve from a luma histogram and applies it to all three channels,
     * writing into the copied array.
     */
    suspend fun enhance(source: Bitmap): Bitmap {
        val pixels = source.pixels
        val histogram = IntArray(levels)
        pixels.forEach { histogram[luma(it).toInt().coerceIn(0, 255)]++ }
        // Returns the first level whose cumulative count reaches the fraction of all pixels. It
        // returns 255 only if none does.
        fun percentile(value: Float): Int {
            var seen = 0
            histogram.indices.forEach {
                seen += histogram[it]
                if (seen >= pixels.size * value) return it
            }
            return 255
        }
        // low is at most 20 and high at least 225, so high-low is at least 205. The stretch stays
        // mild and never divides by zero.
        val low = min(20, percentile(0.01f))
        val high = max(225, percentile(0.99f))
        val middle = percentile(0.5f).coerceAtLeast(1)
        // Picks gamma so the median maps near 0.48, limited to 0.78..1.15. A median of 64 gives
        // about 0.53, clamped to 0.78; a median of 200 gives about 3.0, clamped to 1.15.
        val gamma = (ln(0.48) / ln((middle / 255.0).coerceIn(0.08, 0.92))).coerceIn(0.78, 1.15)
        val curve = IntArray(levels) {
            // Each entry is 35% identity and 65% stretched-and-gamma-corrected value, so the curve
            // stays close to the original.
            val local = ((it - low).toDouble() / (high - low)).coerceIn(0.0, 1.0)
            (((it / 255.0) * 0.35 + local.pow(gamma) * 0.65) * 255).roundToInt().coerceIn(0, 255)
        }
        for (index in pixels.indices) {
            // Checks cancellation every 65536 pixels; a cancelled job throws here.
            if (index % 65536 == 0) coroutineContext.ensureActive()
            val color = pixels[index]
            pixels[index] = Color.argb(color ushr 24, curve[Color.red(color)], curve[Color.green(color)], curve[Color.blue(color)])
        }
        return Bitmap.createBitmap(pixels, source.width, source.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Replaces each interior pixel with a luma-weighted 3x3 average. Reads always come from the
     * original array, so smoothed values never feed neighbours. Edge rows and columns are copied
     * unchanged.
     */
    suspend fun denoise(source: Bitmap): Bitmap {
        val pixels = source.pixels
        val result = pixels.copyOf()
        for (y in 1 until source.height - 1) {
            if (y % 32 == 0) coroutineContext.ensureActive()
            for (x in 1 until source.width - 1) {
                val center = y * source.width + x
                // The centre pixel counts with a fixed weight of 4.
                var red = Color.red(pixels[center]) * 4f
                var green = Color.green(pixels[center]) * 4f
                var blue = Color.blue(pixels[center]) * 4f
                var total = 4f
                val centerLuma = luma(pixels[center])
                for (yy in -1..1) for (xx in -1..1) {
                    if (xx == 0 && yy == 0) continue
                    val neighbor = pixels[center + yy * source.width + xx]
                    // Weight falls linearly with luma difference and reaches 0 at 22. A difference
                    // of 11 gives 0.5, or 0.35 on a diagonal.
                    val closeness = 1f - (abs(luma(neighbor) - centerLuma) / 22f)
                    val weight = closeness.coerceAtLeast(0f) * if (xx == 0 || yy == 0) 1f else 0.7f
                    red += Color.red(neighbor) * weight
                    green += Color.green(neighbor) * weight
                    blue += Color.blue(neighbor) * weight
                    total += weight
                }
                // total is at least 4 and all weights are non-negative, so each average stays
                // within 0..255.
                result[center] = Color.argb(pixels[center] ushr 24, (red / total).roundToInt(), (green / total).roundToInt(), (blue / total).roundToInt())
            }
        }
        return Bitmap.createBitmap(result, source.width, source.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Adds a warm brightening that peaks at face centres and is strongest on dark pixels.
     */
    fun portrait(source: Bitmap, faces: List<Rect>): Bitmap {
        if (faces.isEmpty()) throw IllegalArgumentException("没有识别到清晰人脸，请换一张照片")
        val pixels = source.pixels
        for (index in pixels.indices) {
            val x = index % source.width
            val y = index / source.width
            // Uses the strongest Gaussian over all faces. It is 1 at a centre and exp(-2) ≈ 0.135
            // at 0.7 of the face width sideways.
            val focus = faces.maxOf {
                val dx = (x - it.exactCenterX()) / (it.width() * 0.7f)
                val dy = (y - it.exactCenterY()) / (it.height() * 0.7f)
                exp((-(dx * dx + dy * dy) * 2.0).toFloat())
            }
            // Luma 0 gives factor 1 and luma 255 gives 0.15. A black pixel at a face centre gains
            // 12.72 red, 12 green and 11.04 blue.
            val brightness = 1f - luma(pixels[index]) / 300f
            val gain = focus * brightness * 12f
            val color = pixels[index]
            pixels[index] = Color.argb(color ushr 24,
                (Color.red(color) + gain * 1.06f).roundToInt().coerceIn(0, 255),
                (Color.green(color) + gain).roundToInt().coerceIn(0, 255),
                (Color.blue(color) + gain * 0.92f).roundToInt().coerceIn(0, 255))
        }
        return Bitmap.createBitmap(pixels, source.width, source.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Scales each pixel's alpha by the refined matte, sampled at normalised pixel centres so the
     * matte size need not match. RGB bits stay as they are. It fails when 0.3% or less, or 98% or
     * more, of pixels are above 0.5.
     */
    fun cutout(source: Bitmap, mask: GrayMap): Bitmap {
        val matte = SubjectMatte.refine(source, mask)
        val pixels = source.pixels
        var covered = 0
        for (index in pixels.indices) {
            val x = (index % source.width + 0.5f) / source.width
            val y = (index / source.width + 0.5f) / source.height
            val value = matte.sample(x, y)
            if (value > 0.5f) covered += 1
            pixels[index] = (value.coerceIn(0f, 1f) * (pixels[index] ushr 24)).roundToInt() shl 24 or (pixels[index] and 0x00ffffff)
        }
        if (covered.toDouble() <= pixels.size * 0.003 || covered.toDouble() >= pixels.size * 0.98) {
            throw IllegalArgumentException("主体边界不够清晰，请换一张照片")
        }
        return Bitmap.createBitmap(pixels, source.width, source.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Crops to 3:2 for landscape or 4:5 otherwise, centred on the mask's weighted centroid and
     * shifted so faces fit. It fails when they cannot.
     */
    fun compose(source: Bitmap, mask: GrayMap, faces: List<Rect>): Bitmap {
        val ratio = if (source.width > source.height) 3f / 2f else 4f / 5f
        // Only elements 2 and 3 are used here, as the crop width and height.
        val crop = PhotoMath.crop(source.width, source.height, ratio)
        var weightX = 0.0
        var weightY = 0.0
        var total = 0.0
        for (y in 0 until mask.height) for (x in 0 until mask.width) {
            // Cubing lets confident mask values dominate; 0.5 counts only 0.125.
            val weight = mask.values[y * mask.width + x].coerceIn(0f, 1f).toDouble().pow(3)
            weightX += x * weight
            weightY += y * weight
            total += weight
        }
        // The negated test also rejects a NaN total.
        if (!(total > 1.0)) throw IllegalArgumentException("暂时无法判断主要拍摄对象")
        // The centroid is converted from mask cells to source pixels.
        val centerX = weightX / total / mask.width * source.width
        val centerY = weightY / total / mask.height * source.height
        var left = (centerX - crop[2] / 2).roundToInt().coerceIn(0, source.width - crop[2])
        var top = (centerY - crop[3] / 2).roundToInt().coerceIn(0, source.height - crop[3])
        faces.forEach {
            // Each face pulls the window to contain it. A later face can push an earlier one out,
            // which the check below catches.
            left = left.coerceAtMost(it.left).coerceAtLeast(it.right - crop[2]).coerceIn(0, source.width - crop[2])
            top = top.coerceAtMost(it.top).coerceAtLeast(it.bottom - crop[3]).coerceIn(0, source.height - crop[3])
        }
        if (faces.any { it.left < left || it.right > left + crop[2] || it.top < top || it.bottom > top + crop[3] }) {
            throw IllegalArgumentException("当前比例会裁到人物，请手动选择比例")
        }
        return Bitmap.createBitmap(source, left, top, crop[2], crop[3])
    }

    /**
     * Works on a copy at most 512 pixels wide. It reports shadow and highlight percentages and the
     * mean squared 4-neighbour Laplacian as a detail score.
     */
    fun analyze(source: Bitmap, faceCount: Int): String {
        val targetWidth = min(512, source.width)
        val targetHeight = (source.height.toFloat() * targetWidth / source.width).roundToInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
        val pixels = scaled.pixels
        val shadow = pixels.count { luma(it) < 16f } * 100f / pixels.size
        val highlight = pixels.count { luma(it) > 245f } * 100f / pixels.size
        var energy = 0.0
        var samples = 0
        for (y in 1 until scaled.height - 1) for (x in 1 until scaled.width - 1) {
            val center = y * scaled.width + x
            // The Laplacian of luma is 0 on flat areas and grows with edges and noise.
            val value = 4 * luma(pixels[center]) - luma(pixels[center - 1]) - luma(pixels[center + 1]) -
                luma(pixels[center - scaled.width]) - luma(pixels[center + scaled.width])
            energy += value * value
            samples += 1
        }
        // createScaledBitmap may return the source itself, which must not be recycled.
        if (scaled !== source) scaled.recycle()
        // maxOf(1, samples) avoids dividing by zero when the scaled image is under 3 pixels wide
        // or high. The shadow message wins when both thresholds are exceeded.
        return "${source.width} × ${source.height}\n识别到 $faceCount 张人脸\n暗部占比 %.1f%% · 高光占比 %.1f%%\n细节参考值 %.0f\n\n%s".format(
            shadow,
            highlight,
            energy / maxOf(1, samples),
            when {
                shadow > 35f -> "暗部较多，可以尝试自然增强。"
                highlight > 20f -> "高光较多，建议适度降低曝光。"
                else -> "明暗分布较均衡。"
            }
        ) + "\n\n以上为本机图像分析，细节分数不能单独判定照片好坏。"
    }

    /**
     * Allocates a fresh array on each access, so callers can modify it freely.
     */
    private val Bitmap.pixels: IntArray
        get() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    /**
     * Rec. 709 luma in the range 0..255.
     */
    private fun luma(color: Int) = 0.2126f * Color.red(color) + 0.7152f * Color.green(color) + 0.0722f * Color.blue(color)

    private companion object {
        // levels is the number of 8-bit channel values, and gridSize is the number of lookup
        // points per axis.
        const val levels = 256
        const val gridSize = 33
    }
}
