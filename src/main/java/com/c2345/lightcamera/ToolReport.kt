package com.c2345.lightcamera

import android.graphics.Bitmap
import android.graphics.Rect

/** 根据图像和人脸数生成分析报告 */
suspend fun toolReport(
    model: CameraViewModel, base: Bitmap, faces: List<Rect>,
): String = model.processor.analyze(base, faces.size)
