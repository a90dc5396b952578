/*
 * Mixes sound layers into the video, keeping the original audio only when requested in source
 * mode.
 */
package com.c2345.lightcamera

import java.io.File

/** 把音效层混入视频；只有原始片段模式才可保留原声 */
suspend fun buildLiveResult(model: CameraViewModel, video: File, layers: List<SoundLayer>, keepOriginal: Boolean, motion: LiveMotion, mixed: File) {
    model.audio.combine(video, layers, keepOriginal && motion == LiveMotion.SOURCE, mixed)
}
