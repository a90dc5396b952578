/*
 * Renders a photo into a three-second, 24 fps H.264 MP4. The AVC encoder takes frames from an
 * input surface that FrameRenderer draws into. After each of the 72 frames, drain moves finished
 * output into the muxer and progress is reported. At the end, end of stream is signaled and the
 * last buffer is awaited. Any error is kept until the renderer, surface, codec and muxer are all
 * released. Then the partial file is deleted and the error is rethrown.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.view.Surface
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive

object LiveVideo {
    /**
     * FRAMES equals FPS × 3, matching DURATION_US.
     */
    const val FPS = 24; const val DURATION_US = 3_000_000L; private const val FRAMES = 72

    suspend fun render(photo: Bitmap, depth: GrayMap?, motion: LiveMotion, output: File, progress: (Float) -> Unit) {
        // Effects whose depth flag is set cannot render without a GrayMap.
        require(!motion.depth || depth != null) { "空间效果需要成功生成深度图" }
        // The long side is capped at 1280, with no upscaling. A 4000×3000 photo gets scale 0.32,
        // giving 1280×960.
        val scale = minOf(1f, 1280f / maxOf(photo.width, photo.height))
        // Rounds down to an even size, so 1001 becomes 1000; 4:2:0 encoders need even dimensions,
        // and the size is never below 2.
        val width = ((photo.width * scale).roundToInt() / 2 * 2).coerceAtLeast(2)
        val height = ((photo.height * scale).roundToInt() / 2 * 2).coerceAtLeast(2)
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var started = false; var muxerStarted = false; var track = -1
        var renderer: FrameRenderer? = null
        var surface: Surface? = null
        var error: Throwable? = null
        try {
            codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, 5_000_000); setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The input surface must be created after configure and before start.
            surface = codec.createInputSurface()
            codec.start(); started = true
            // depth?.bitmap() makes a fresh bitmap, which the renderer recycles once it is
            // uploaded.
            renderer = FrameRenderer(surface, width, height, photo, depth?.bitmap(), motion)
            val info = MediaCodec.BufferInfo()

            // Moves encoded output into the muxer; at end of stream waits up to 15 s for the final buffer.
            fun drain(eos: Boolean): Boolean {
                val deadline = System.nanoTime() + 15_000_000_000L
                while (true) {
                    // Before end of stream the poll does not block, so rendering is not held up;
                    // afterwards it waits in 10 ms steps.
                    val index = codec.dequeueOutputBuffer(info, if (eos) 10_000L else 0L)
                    when {
                        index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                            if (!eos) return false
                            check(System.nanoTime() < deadline) { "视频编码超时" }
                        }
                        index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // The muxer can add a track only before it starts, so a second format
                            // change throws.
                            check(!muxerStarted); track = muxer.addTrack(codec.outputFormat); muxer.start(); muxerStarted = true
                        }
                        index >= 0 -> {
                            val buffer = codec.getOutputBuffer(index)!!
                            // Codec config data reaches the muxer through the output format, so it
                            // is not written as a sample.
                            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                            if (info.size > 0) { check(muxerStarted); buffer.position(info.offset); buffer.limit(info.offset + info.size); muxer.writeSampleData(track, buffer, info) }
                            val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            codec.releaseOutputBuffer(index, false); if (end) return true
                        }
                    }
                }
            }

            repeat(FRAMES) { frame -> coroutineContext.ensureActive()
                // Phase goes from 0 at frame 0 to exactly 1 at frame 71, where sin and cos return
                // to their starting values. Frame 24 is stamped at 1,000,000,000 ns.
                renderer.draw(frame.toFloat() / (FRAMES - 1), frame * 1_000_000_000L / FPS)
                // Draining after every frame frees output buffers so the encoder does not stall on
                // the surface.
                drain(false)
                progress((frame + 1) / FRAMES.toFloat())
            }
            codec.signalEndOfInputStream(); drain(true)
            // The flag is cleared after stop so the cleanup below does not stop the muxer twice.
            check(muxerStarted) { "未生成有效的视频轨道" }; muxer.stop(); muxerStarted = false
        } catch (throwable: Throwable) { error = throwable }
        // The renderer's EGL surface wraps the input surface, so it is torn down before the
        // surface is released.
        renderer?.close(); surface?.release()
        if (started) runCatching { codec.stop() }
        codec.release()
        if (muxerStarted) runCatching { muxer.stop() }
        muxer.release()
        // Deletes the incomplete output before rethrowing the first error.
        error?.let { output.delete(); throw it }
    }
}
