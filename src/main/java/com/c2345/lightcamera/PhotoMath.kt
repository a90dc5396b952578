/*
 * Stateless helpers: a centered crop rectangle for an aspect ratio, a sorted zoom stop list,
 * snapping a zoom value to those stops, and mapping a vertical drag to a clamped exposure index.
 */
package com.c2345.lightcamera

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt

object PhotoMath {

    fun crop(width: Int, height: Int, ratio: Float): IntArray {
        require(width > 0 && height > 0 && ratio > 0f && ratio.isFinite())
        // Returns [left, top, width, height]; for 4000x3000 at ratio 1, both sides become 3000 and
        // the offsets are 500 and 0.
        val cropWidth = minOf(width, (height * ratio).roundToInt()).coerceAtLeast(1)
        val cropHeight = minOf(height, (width / ratio).roundToInt()).coerceAtLeast(1)
        return intArrayOf((width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight)
    }

    fun zoomStops(minimum: Float, maximum: Float): List<Float> {
        // The minimum always stays; values equal to hundredths collapse to the first one seen, so
        // the minimum wins.
        return (listOf(minimum) + listOf(1f, 2f, 5f).filter { it in minimum..maximum })
            .distinctBy { (it * 100).roundToInt() }
            .sorted()
    }

    // Snaps to a nearby stop; the current stop is held within a wider band than a new one is caught.
    fun magnet(raw: Float, current: Float?, stops: List<Float>, minimum: Float, maximum: Float): Float {
        val value = raw.coerceIn(minimum, maximum)
        current?.takeIf { it in stops }?.let {
            // Log distance is relative: 2.1 against stop 2 gives 0.049, enough to hold 2 but not
            // to catch it.
            if (abs(ln(value / it)) < 0.055f) return it
        }
        stops.firstOrNull { abs(ln(value / it)) < 0.026f }?.let { return it }
        return value
    }

    fun exposureIndex(start: Int, deltaY: Float, viewHeight: Float, minimum: Int, maximum: Int): Int {
        val step = 1.5f
        val range = maxOf(abs(minimum), abs(maximum))
        // Dragging up one full view height adds range / 1.5; with bounds -12..12 that is 8 steps.
        return (start - deltaY / viewHeight.coerceAtLeast(1f) * range / step).roundToInt().coerceIn(minimum, maximum)
    }
}
