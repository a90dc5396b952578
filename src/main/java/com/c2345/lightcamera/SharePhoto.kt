/*
 * Exports a photo to a file and shares it through the system chooser, reporting any failure
 * through the view model.
 */
package com.c2345.lightcamera

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider

/** 用系统分享面板分享单张照片 */
suspend fun sharePhoto(vm: CameraViewModel, entry: PhotoEntry, context: Context) {
    try {
        val file = vm.store.exportFile(entry)
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            // Only a png extension is labelled PNG; all else goes out as JPEG.
            type = if (file.extension == "png") "image/png" else "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Clip data plus the read grant lets the chosen app open the URI.
            clipData = ClipData.newRawUri("照片", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "分享照片"))
    } catch (e: Exception) {
        vm.error(e.message ?: "无法分享照片")
    }
}
