/*
 * Renders a photo file with the look used at capture, and recycles the decoded original even if
 * rendering throws.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap
import java.io.File

/** 用拍摄时的风格渲染照片 */
suspend fun capturedRendered(photo: File, model: CameraViewModel, look: Look): Bitmap {
    val original = PhotoStore.decode(photo)
    return try {
        model.processor.render(original, Adjustments(look))
    } finally {
        original.recycle()
    }
}
