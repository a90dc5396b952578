/*
 * Decodes the entry's current version for editing, passing no edge limit to the decoder.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap

/** 解出当前版本的可编辑位图 */
suspend fun beginEditBitmap(model: CameraViewModel, entry: PhotoEntry): Bitmap {
    return PhotoStore.decode(model.store.file(entry.current))
}
