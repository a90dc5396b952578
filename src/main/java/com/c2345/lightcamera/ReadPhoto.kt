/*
 * Decodes the file through PhotoStore at the given edge; on any exception it passes the message,
 * or fixed fallback text, to onError and returns null.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap
import java.io.File

fun readPhoto(file: File, edge: Int, onError: (String) -> Unit): Bitmap? =
    runCatching { PhotoStore.decode(file, edge) }
        .onFailure { onError(it.message ?: "无法读取照片") }
        .getOrNull()
