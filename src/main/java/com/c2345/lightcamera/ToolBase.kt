/*
 * Decodes the entry's current version as the tool base, with no edge limit.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap

/** 解出当前版本的原图 */
suspend fun toolBase(model: CameraViewModel, entry: PhotoEntry): Bitmap {
    return PhotoStore.decode(model.store.file(entry.current))
}
