/*
 * Decodes the current version with the edge capped at 2048 for recognition.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap

/** 为识别解出限制边长的位图 */
suspend fun recognizeBitmap(model: CameraViewModel, entry: PhotoEntry): Bitmap {
    return PhotoStore.decode(model.store.file(entry.current), edge = 2048)
}
