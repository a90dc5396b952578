/*
 * Renders a 112×112 thumbnail of a look from the sample frame. It crops the frame, scales it down
 * and renders it on Dispatchers.Default. A null sample gives a null value.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Bitmap?>.renderThumbnail(
    sample: Bitmap?,
    processor: PhotoProcessor,
    look: Look,
) {
    value = sample?.let { source ->
        withContext(Dispatchers.Default) {
            val (x, y, width, height) = PhotoMath.crop(source.width, source.height, 1f)
            val cropped = Bitmap.createBitmap(source, x, y, width, height)
            val small = Bitmap.createScaledBitmap(cropped, 112, 112, true)
            val rendered = processor.render(small, Adjustments(look))
            // createBitmap and createScaledBitmap can return their input unchanged, so a temporary
            // bitmap is recycled only when it is a separate object from the source and from the
            // rendered result's input.
            if (cropped !== source && cropped !== small) cropped.recycle()
            if (small !== source) small.recycle()
            rendered
        }
    }
}
