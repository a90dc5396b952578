/*
 * Builds the soundtrack for a rendered clip. combine sums up to three ambient loops, plus the
 * video's own audio if asked, into a three-second mono buffer at 48 kHz. It then fades the ends
 * and soft-clips the sum. decode turns any source file into mono floats at that rate. encode
 * writes the mix as AAC to a temporary MP4, and mux copies the video track and that audio track
 * into the output. Each stage checks coroutine cancellation in its loops, and decode and encode
 * also give up after 30 seconds.
 */
package com.c2345.lightcamera

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Each id names the bundled asset audio/<id>.m4a; the title appears in the error when that asset
 * decodes to nothing.
 */
val ambientSounds = listOf(SoundLayer("street", "马路上"), SoundLayer("rain", "雨天"), SoundLayer("summer", "夏日"), SoundLayer("wind", "风声"), SoundLayer("home", "家中午后"), SoundLayer("sea", "海边"), SoundLayer("forest", "林间"), SoundLayer("cafe", "咖啡馆"), SoundLayer("softChatter", "轻声交谈"), SoundLayer("femaleLaughter", "女声轻笑"), SoundLayer("maleLaughter", "男声轻笑"), SoundLayer("childrenPlay", "孩子玩耍"), SoundLayer("boyLaughter", "男孩笑声"), SoundLayer("girlLaughter", "女孩笑声"))

class LiveAudio(private val context: Context) {
    private val rate = 48_000
    suspend fun combine(video: File, layers: List<SoundLayer>, original: Boolean, output: File) {
        require(layers.size <= 3) { "最多混合三种环境声" }
        // 48,000 × 3 = 144,000 samples, the same three seconds that LiveVideo renders.
        val result = FloatArray(rate * 3)
        // The video's audio is added once and cut off after three seconds; it does not loop.
        if (original) decode(video).forEachIndexed { i, v -> if (i < result.size) result[i] += v }
        for (layer in layers) {
            currentCoroutineContext().ensureActive()
            // MediaExtractor is given a file path, so each asset is copied to the cache once and
            // reused on later calls.
            val file = File(context.cacheDir, "audio/${layer.id}.m4a"); file.parentFile!!.mkdirs()
            if (!file.exists()) context.assets.open("audio/${layer.id}.m4a").use { input -> file.outputStream().use { input.copyTo(it) } }
            val source = decode(file)
            require(source.isNotEmpty()) { "无法读取${layer.title}" }
            // Short sources loop. For a two-second source (96,000 samples), output sample 100,000
            // reads source[4,000]. The layer level is clamped to 0..1 before scaling.
            result.indices.forEach { i -> result[i] += source[i % source.size] * layer.level.coerceIn(0f, 1f) }
        }
        // Fade in/out over 0.12 s at both ends, then soft-clip with tanh
        result.indices.forEach { i ->
            val window = minOf(1f, minOf(i / (rate * .12f), (result.lastIndex - i) / (rate * .12f))).coerceAtLeast(0f)
            // The ramp is 5,760 samples long, so sample 2,880 is scaled by 0.5; tanh keeps every
            // summed value inside (-1, 1).
            result[i] = kotlin.math.tanh(result[i] * window)
        }
        // The nanoTime suffix keeps concurrent mixes from sharing a file; the file is deleted
        // after muxing, even on failure.
        val mixed = File(context.cacheDir, "audio/mix-${System.nanoTime()}.m4a"); mixed.parentFile!!.mkdirs()
        try { encode(result, mixed); mux(video, mixed, output) } finally { mixed.delete() }
    }

    // Reads only the first audio track and returns an empty array when there is none. It keeps at
    // most four seconds, resampled to rate.
    private suspend fun decode(file: File): FloatArray {
        val extractor = MediaExtractor(); var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.path)
            repeat(extractor.trackCount) { track ->
                val format = extractor.getTrackFormat(track)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") != true) return@repeat
                extractor.selectTrack(track)
                // These are the container's values; the decoder's output format can replace them
                // below.
                var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var encoding = AudioFormat.ENCODING_PCM_16BIT
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply { configure(format, null, null, 0); start() }
                val decoder = codec!!
                val values = ArrayList<Float>(rate * 4); val info = MediaCodec.BufferInfo(); val deadline = System.nanoTime() + 30_000_000_000L
                var inputDone = false; var outputDone = false
                // Stops at end of stream or after four seconds of samples at the source rate,
                // whichever comes first.
                while (!outputDone && values.size < sampleRate * 4) {
                    currentCoroutineContext().ensureActive(); check(System.nanoTime() < deadline) { "声音解码超时" }
                    if (!inputDone) {
                        val slot = decoder.dequeueInputBuffer(10_000L)
                        if (slot >= 0) {
                            val buffer = decoder.getInputBuffer(slot)!!; val size = extractor.readSampleData(buffer, 0)
                            // readSampleData returns a negative size when the track runs out, so
                            // an empty end-of-stream buffer is queued.
                            if (size < 0) { decoder.queueInputBuffer(slot, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                            else { decoder.queueInputBuffer(slot, 0, size, extractor.sampleTime, 0); extractor.advance() }
                        }
                    }
                    val index = decoder.dequeueOutputBuffer(info, 10_000L)
                    // The decoder may report a different channel count, rate or float PCM than the
                    // container did, and the unpacking below must use those values.
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val out = decoder.outputFormat
                        channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT); sampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        encoding = if (out.containsKey(MediaFormat.KEY_PCM_ENCODING)) out.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
                    }
                    if (index >= 0) {
                        val buffer = decoder.getOutputBuffer(index)!!.order(ByteOrder.LITTLE_ENDIAN); buffer.position(info.offset); buffer.limit(info.offset + info.size)
                        val bytes = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
                        // Downmix each frame to mono
                        while (buffer.remaining() >= bytes * channels) {
                            // 16-bit samples are divided by 32,768 to land in [-1, 1), and each
                            // frame is averaged across its channels into one mono value.
                            var sum = 0f; repeat(channels) { sum += if (bytes == 4) buffer.float else buffer.short / 32_768f }
                            values.add(sum / channels)
                        }
                        outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        decoder.releaseOutputBuffer(index, false)
                    }
                }
                if (values.isEmpty()) return FloatArray(0)
                // Resample to the output rate with linear interpolation, at most four seconds
                val size = minOf(rate * 4, (values.size.toLong() * rate / sampleRate).toInt())
                // Output index i reads source position i × sampleRate / rate. At 44.1 kHz, i = 1
                // gives p = 0.91875, blending values[0] and values[1].
                return FloatArray(size) { i -> val p = i.toFloat() * sampleRate / rate; val a = p.toInt().coerceAtMost(values.lastIndex); val b = minOf(values.lastIndex, a + 1); values[a] * (1 - (p - a)) + values[b] * (p - a) }
            }
            return FloatArray(0)
        } finally { codec?.let { runCatching { it.stop() }; it.release() }; extractor.release() }
    }

    // Encodes mono 16-bit PCM to AAC-LC at 128 kbps. The muxer track is added and started only
    // when the encoder reports its output format.
    private suspend fun encode(samples: FloatArray, output: File) {
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC); val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); var track = -1; var started = false
        try {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1).apply { setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC); setInteger(MediaFormat.KEY_BIT_RATE, 128_000); setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384) }
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); encoder.start(); val info = MediaCodec.BufferInfo(); var sample = 0; var inputDone = false; var done = false; val deadline = System.nanoTime() + 30_000_000_000L
            while (!done) {
                currentCoroutineContext().ensureActive(); check(System.nanoTime() < deadline) { "声音编码超时" }
                if (!inputDone) {
                    val input = encoder.dequeueInputBuffer(10_000L)
                    if (input >= 0) {
                        // One chunk holds as many 16-bit samples as the input buffer fits; once
                        // every sample has been sent, count is 0.
                        val buffer = encoder.getInputBuffer(input)!!.order(ByteOrder.LITTLE_ENDIAN); buffer.clear(); val count = minOf(buffer.remaining() / 2, samples.size - sample)
                        repeat(count) { buffer.putShort((samples[sample + it].coerceIn(-1f, 1f) * Short.MAX_VALUE).roundToInt().toShort()) }
                        // Timestamps come from the sample index: sample 48,000 is 1,000,000 µs. A
                        // zero count sends the end-of-stream flag.
                        encoder.queueInputBuffer(input, 0, count * 2, sample * 1_000_000L / rate, if (count == 0) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        sample += count; if (count == 0) inputDone = true
                    }
                }
                val index = encoder.dequeueOutputBuffer(info, 10_000L)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { track = muxer.addTrack(encoder.outputFormat); muxer.start(); started = true }
                // Codec-config buffers are zeroed so they are not written as samples; the muxer
                // already received that data with the output format.
                if (index >= 0) { val buffer = encoder.getOutputBuffer(index)!!; if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0; if (info.size > 0) { check(started); buffer.position(info.offset); buffer.limit(info.offset + info.size); muxer.writeSampleData(track, buffer, info) }; done = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0; encoder.releaseOutputBuffer(index, false) }
            }
            // If the encoder never reported a format, no track exists and the file would be empty,
            // so this throws.
            check(started)
        } catch (e: Throwable) { runCatching { encoder.stop() }; encoder.release(); if (started) runCatching { muxer.stop() }; muxer.release(); output.delete(); throw e }
        runCatching { encoder.stop() }; encoder.release(); if (started) runCatching { muxer.stop() }; muxer.release()
    }

    // Takes the first video track from video and the first audio track from the mix. Any audio
    // track in the video is left out, and the rotation hint is carried over.
    private suspend fun mux(video: File, audio: File, output: File) {
        val videoEx = MediaExtractor(); val audioEx = MediaExtractor(); val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); var started = false
        try {
            videoEx.setDataSource(video.path); audioEx.setDataSource(audio.path)
            // first throws when no track matches, and that error goes through the cleanup below.
            val v = (0 until videoEx.trackCount).first { videoEx.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("video/") }
            val a = (0 until audioEx.trackCount).first { audioEx.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("audio/") }
            val vf = videoEx.getTrackFormat(v); if (vf.containsKey(MediaFormat.KEY_ROTATION)) muxer.setOrientationHint(vf.getInteger(MediaFormat.KEY_ROTATION))
            val vo = muxer.addTrack(vf); val ao = muxer.addTrack(audioEx.getTrackFormat(a)); muxer.start(); started = true
            listOf(Triple(videoEx, v, vo), Triple(audioEx, a, ao)).forEach { (extractor, track, output) ->
                extractor.selectTrack(track); val buffer = ByteBuffer.allocateDirect(4 * 1024 * 1024); val info = MediaCodec.BufferInfo()
                // Each sample is copied whole into the 4 MiB buffer. Extractor sync and
                // partial-frame flags are turned into the codec's key-frame and partial-frame
                // flags, and encrypted samples are rejected.
                while (true) { currentCoroutineContext().ensureActive(); buffer.clear(); val size = extractor.readSampleData(buffer, 0); if (size < 0) break; val flags = extractor.sampleFlags; require(flags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED == 0) { "无法混合加密音视频" }; info.set(0, size, extractor.sampleTime, (if (flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0) or (if (flags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME != 0) MediaCodec.BUFFER_FLAG_PARTIAL_FRAME else 0)); muxer.writeSampleData(output, buffer, info); extractor.advance() }
            }
        } catch (e: Throwable) { videoEx.release(); audioEx.release(); if (started) runCatching { muxer.stop() }; muxer.release(); output.delete(); throw e }
        // The muxer was started before any sample was written, so stop is attempted without
        // checking started.
        videoEx.release(); audioEx.release(); runCatching { muxer.stop() }; muxer.release()
    }
}
