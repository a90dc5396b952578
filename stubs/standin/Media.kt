// Stand-in for the media hosts, device parts that Robolectric only partly stands in for: Robolectric
// shadows for the codecs, the muxer, the extractor, the GL window surface and the player's view.
// - MediaMuxer writes and MediaExtractor reads real MP4 files through the served mp4parser, so that
//   a clip written here, an imported clip and the sound assets can all be read back.
// - MediaCodec: AAC is really decoded (the JAAD decoder that jcodec serves); the audio "encoder" and
//   raw audio pass 16-bit PCM through, labelled audio/raw; the AVC "encoder" takes each frame that
//   EGL swaps onto its input surface as one plain sample, and ends the stream when asked.
// - MediaPlayer gets each clip's real duration; a TextureView gets its SurfaceTexture once shown.
// The start and the tests name these shadows and call StandInMedia.register.
package standin

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.media.AudioFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import net.sourceforge.jaad.aac.Decoder
import net.sourceforge.jaad.aac.SampleBuffer
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox
import org.mp4parser.boxes.sampleentry.AudioSampleEntry
import org.mp4parser.boxes.sampleentry.SampleEntry
import org.mp4parser.boxes.sampleentry.VisualSampleEntry
import org.mp4parser.muxer.AbstractTrack
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.Sample
import org.mp4parser.muxer.SampleImpl
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.TrackMetaData
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.mp4parser.support.Matrix
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.ReflectionHelpers

object StandInMedia {
    /** The encoders that the codec list names, by the codec name that MediaCodec is created with. */
    val encoders = mapOf("standin.avc.encoder" to MediaFormat.MIMETYPE_VIDEO_AVC, "standin.aac.encoder" to MediaFormat.MIMETYPE_AUDIO_AAC)

    fun register() {
        org.robolectric.shadows.ShadowMediaCodecList.reset()
        for ((name, mime) in encoders) {
            val format = MediaFormat().apply {
                setString(MediaFormat.KEY_MIME, mime)
                if (mime.startsWith("video/")) {
                    setString("size-range", "16x16-1920x1088"); setString("alignment", "2x2"); setString("block-size", "16x16")
                    setString("block-count-range", "1-8160"); setString("blocks-per-second-range", "1-489600")
                    setString("bitrate-range", "1-40000000"); setString("frame-rate-range", "1-60")
                } else {
                    setString("bitrate-range", "8000-320000"); setString("sample-rate-ranges", "8000,16000,22050,32000,44100,48000"); setString("max-channel-count", "2")
                }
            }
            val capabilities = org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                .setProfileLevels(arrayOf(android.media.MediaCodecInfo.CodecProfileLevel().apply {
                    profile = if (mime.startsWith("video/")) android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline else android.media.MediaCodecInfo.CodecProfileLevel.AACObjectLC
                    level = if (mime.startsWith("video/")) android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel41 else 0
                }))
                .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) }.build()
            org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(capabilities).build())
        }
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val path = ReflectionHelpers.getField<Any>(source, "dataSource").toString()
            ShadowMediaPlayer.MediaInfo((durationUs(path) / 1000).toInt(), 0)
        }
    }

    /** The longest track of an MP4 file, in microseconds. */
    fun durationUs(path: String): Long = MovieCreator.build(path).let { movie ->
        try { movie.tracks.maxOf { it.duration * 1_000_000 / it.trackMetaData.timescale } } finally { movie.tracks.forEach(Track::close) }
    }
}

private const val TIMESCALE = 1_000_000L
private val START_CODE = byteArrayOf(0, 0, 0, 1)

private fun ByteBuffer.bytes(offset: Int = 0, size: Int = limit() - offset): ByteArray =
    ByteArray(size).also { duplicate().apply { limit(capacity()); position(offset) }.get(it) }

private fun MediaFormat.csd(name: String) = if (containsKey(name)) getByteBuffer(name)!!.bytes() else null

@Implements(MediaCodec::class)
class MediaCodecStandIn {
    private var mime = ""
    private var encoder = false
    private var input: MediaFormat? = null
    private var output: MediaFormat? = null
    private var reported = false
    private var aac: Decoder? = null
    private var surface: Surface? = null
    private val inputs = Array(4) { ByteBuffer.allocateDirect(512 * 1024) }
    private val free = ArrayDeque((0 until 4).toList())
    private val pending = ArrayDeque<Pair<ByteBuffer, MediaCodec.BufferInfo>>()
    private val held = HashMap<Int, ByteBuffer>()
    private var next = 0
    private var frame = 0
    @RealObject
    private lateinit var codec: MediaCodec
    private var callback: MediaCodec.Callback? = null
    private var handler: Handler? = null
    @Volatile
    private var running = false

    @Implementation
    protected fun configure(format: MediaFormat?, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        input = format
        // A codec configured anew announces its output format again, with no buffers left over.
        synchronized(this) { reported = false; pending.clear(); held.clear() }
        when {
            encoder && mime == MediaFormat.MIMETYPE_VIDEO_AVC -> output = MediaFormat.createVideoFormat(mime, format!!.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)).apply {
                // A baseline-profile parameter set pair that names the frame's size only loosely.
                setByteBuffer("csd-0", ByteBuffer.wrap(START_CODE + byteArrayOf(0x67, 0x42, 0x00, 0x1e, 0x95.toByte(), 0xa0.toByte())))
                setByteBuffer("csd-1", ByteBuffer.wrap(START_CODE + byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte())))
            }
            !encoder && mime == MediaFormat.MIMETYPE_AUDIO_AAC -> aac = Decoder(format!!.csd("csd-0") ?: throw IllegalArgumentException("AAC needs its configuration"))
            else -> output = rawFormat(format!!.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        }
    }

    private fun rawFormat(rate: Int, channels: Int) = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels)
        .apply { setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT) }

    @Implementation
    protected fun createInputSurface(): Surface {
        val format = input!!
        return ImageReader.newInstance(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), PixelFormat.RGBA_8888, 2)
            .surface.also(::setInputSurface)
    }

    /** In asynchronous mode the buffers are announced to the callback instead of being dequeued. */
    @Implementation
    protected fun setCallback(callback: MediaCodec.Callback?, handler: Handler?) {
        this.callback = callback
        this.handler = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())
    }

    @Implementation
    protected fun setInputSurface(surface: Surface) {
        this.surface = surface
        bySurface[surface] = this
    }

    /**
     * Parameters are ignored here, unlike MediaCodec, which applies them to the running codec (for
     * example a new bitrate or a request for a sync frame).
     */
    @Implementation
    protected fun setParameters(parameters: android.os.Bundle?) = Unit

    /**
     * Flush does nothing here, so queued output and held buffers stay. MediaCodec's flush discards
     * them and makes their indices invalid.
     */
    @Implementation
    protected fun flush() = Unit

    /**
     * Reset here only does what release does: it stops the codec and drops its surface entry.
     * MediaCodec's reset returns the codec to its uninitialized state.
     */
    @Implementation
    protected fun reset() = release()

    @Implementation
    protected fun getCodecInfo(): android.media.MediaCodecInfo =
        android.media.MediaCodecList(android.media.MediaCodecList.ALL_CODECS).codecInfos.first { it.name == getName() }

    @Implementation
    protected fun getName(): String = StandInMedia.encoders.entries.firstOrNull { it.value == mime }?.key ?: mime

    @Implementation
    protected fun start() {
        running = true
        if (callback != null && surface == null) announceInputs()
    }

    private fun announceInputs() {
        val ready = synchronized(this) { free.toList().also { free.clear() } }
        ready.forEach { index -> handler!!.post { callback?.onInputBufferAvailable(codec, index) } }
    }

    @Implementation
    protected fun stop() {
        running = false
    }

    @Implementation
    protected fun release() {
        running = false
        surface?.let { bySurface.remove(it) }
    }

    @Implementation
    protected fun getOutputFormat(): MediaFormat = output ?: input!!

    /**
     * The timeout is ignored, so this answers at once. MediaCodec may wait up to timeoutUs for a
     * free input buffer.
     */
    @Implementation
    @Synchronized
    protected fun dequeueInputBuffer(timeoutUs: Long): Int = free.removeFirstOrNull() ?: MediaCodec.INFO_TRY_AGAIN_LATER

    @Implementation
    protected fun getInputBuffer(index: Int): ByteBuffer = inputs[index].apply { clear() }

    @Implementation
    protected fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        val bytes = inputs[index].bytes(offset, size)
        synchronized(this) { free.addLast(index) }
        if (callback != null && flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) announceInputs()
        val decoder = aac
        if (size > 0 && decoder != null) {
            val samples = SampleBuffer().apply { setBigEndian(false) }
            decoder.decodeFrame(bytes, samples)
            if (output == null) output = rawFormat(samples.sampleRate, samples.channels)
            emit(samples.data, presentationTimeUs, 0)
        } else if (size > 0) {
            emit(bytes, presentationTimeUs, 0)
        }
        if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) emit(ByteArray(0), presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    @Implementation
    protected fun signalEndOfInputStream() = emit(ByteArray(0), 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)

    /** A frame swapped onto the input surface becomes one key-frame sample (a length-prefixed slice). */
    fun frameRendered(nanos: Long) {
        if (!running) return
        // Unlike an AVC encoder's output, the sample carries none of the drawn picture. It holds
        // only a one-byte header, a frame counter and the swap time in nanoseconds.
        val slice = byteArrayOf(0x65) + ByteBuffer.allocate(12).putInt(frame++).putLong(nanos).array()
        emit(ByteBuffer.allocate(4).putInt(slice.size).array() + slice, nanos / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME)
    }

    @Synchronized
    private fun emit(bytes: ByteArray, timeUs: Long, flags: Int) {
        pending.addLast(ByteBuffer.wrap(bytes) to MediaCodec.BufferInfo().apply { set(0, bytes.size, timeUs, flags) })
        val listener = callback ?: return
        val info = MediaCodec.BufferInfo()
        val index = dequeueOutputBuffer(info, 0)
        val format = if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) getOutputFormat() else null
        val buffer = if (format != null) dequeueOutputBuffer(info, 0) else index
        handler!!.post {
            format?.let { listener.onOutputFormatChanged(codec, it) }
            if (buffer >= 0) listener.onOutputBufferAvailable(codec, buffer, info)
        }
    }

    /**
     * As with input, timeoutUs is ignored here and the call never waits for output, where
     * MediaCodec may block up to that long.
     */
    @Implementation
    @Synchronized
    protected fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        if (pending.isEmpty()) return MediaCodec.INFO_TRY_AGAIN_LATER
        if (!reported && output != null) {
            reported = true
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
        }
        val (buffer, meta) = pending.removeFirst()
        info.set(meta.offset, meta.size, meta.presentationTimeUs, meta.flags)
        held[next] = buffer
        return next++
    }

    @Implementation
    @Synchronized
    protected fun getOutputBuffer(index: Int): ByteBuffer? = held[index]

    /**
     * The render flag is ignored here, whereas MediaCodec sends a buffer released with render set
     * to its output surface.
     */
    @Implementation
    @Synchronized
    protected fun releaseOutputBuffer(index: Int, render: Boolean) {
        held.remove(index)
    }

    companion object {
        @JvmField
        val bySurface = ConcurrentHashMap<Surface, MediaCodecStandIn>()

        /**
         * Any type is accepted here and gets a codec shadow. MediaCodec throws when no codec on
         * the device supports the type.
         */
        @JvmStatic
        @Implementation
        fun createEncoderByType(type: String): MediaCodec = create(type, true)

        @JvmStatic
        @Implementation
        fun createDecoderByType(type: String): MediaCodec = create(type, false)

        @JvmStatic
        @Implementation
        fun createByCodecName(name: String): MediaCodec = create(StandInMedia.encoders[name] ?: throw IOException("no codec $name"), true)

        @JvmStatic
        @Implementation
        fun createPersistentInputSurface(): Surface = ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2).surface

        private fun create(type: String, encoder: Boolean): MediaCodec = Shadow.newInstanceOf(MediaCodec::class.java).also {
            Shadow.extract<MediaCodecStandIn>(it).apply { mime = type; this.encoder = encoder }
        }
    }
}

@Implements(EGLExt::class)
class EglExtStandIn {
    companion object {
        @JvmStatic
        @Implementation
        fun eglPresentationTimeANDROID(display: EGLDisplay, surface: EGLSurface, nanos: Long): Boolean {
            Egl14StandIn.presentationTime(surface, nanos)
            return true
        }
    }
}

/** Writes the tracks as a real MP4 file when stopped. */
@Implements(MediaMuxer::class)
class MediaMuxerStandIn {
    private var path = ""
    private var rotation = 0
    private val tracks = mutableListOf<Pair<MediaFormat, MutableList<Pair<ByteArray, MediaCodec.BufferInfo>>>>()

    /**
     * The output format argument is ignored and an MP4 file is always written. MediaMuxer can also
     * write other containers, such as WebM.
     */
    @Implementation
    protected fun __constructor__(path: String, format: Int) {
        this.path = path
        FileOutputStream(path).close()
    }

    @Implementation
    protected fun addTrack(format: MediaFormat): Int {
        tracks += format to mutableListOf()
        return tracks.lastIndex
    }

    @Implementation
    protected fun setOrientationHint(degrees: Int) {
        rotation = degrees
    }

    /**
     * Start checks nothing here, and writeSampleData works without it. MediaMuxer throws an
     * IllegalStateException when samples are written before start.
     */
    @Implementation
    protected fun start() = Unit

    @Implementation
    protected fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        tracks[track].second += buffer.bytes(info.offset, info.size) to MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
    }

    @Implementation
    protected fun stop() {
        val movie = Movie()
        tracks.forEach { (format, samples) -> movie.addTrack(WrittenTrack(format, samples)) }
        movie.matrix = when (rotation) { 90 -> Matrix.ROTATE_90; 180 -> Matrix.ROTATE_180; 270 -> Matrix.ROTATE_270; else -> Matrix.ROTATE_0 }
        FileOutputStream(path).channel.use { DefaultMp4Builder().build(movie).writeContainer(it) }
    }

    @Implementation
    protected fun release() = Unit

    private class WrittenTrack(private val format: MediaFormat, samples: List<Pair<ByteArray, MediaCodec.BufferInfo>>) : AbstractTrack("stand-in") {
        private val mime = format.getString(MediaFormat.KEY_MIME)!!
        private val entry: SampleEntry = when (mime) {
            MediaFormat.MIMETYPE_VIDEO_AVC -> VisualSampleEntry("avc1").apply {
                width = format.getInteger(MediaFormat.KEY_WIDTH); height = format.getInteger(MediaFormat.KEY_HEIGHT)
                dataReferenceIndex = 1; depth = 24; frameCount = 1; horizresolution = 72.0; vertresolution = 72.0
                val sps = format.csd("csd-0")!!.drop(4).toByteArray()
                addBox(AvcConfigurationBox().apply {
                    configurationVersion = 1; avcProfileIndication = sps[1].toInt() and 0xff
                    profileCompatibility = sps[2].toInt() and 0xff; avcLevelIndication = sps[3].toInt() and 0xff
                    lengthSizeMinusOne = 3
                    sequenceParameterSets = listOf(ByteBuffer.wrap(sps))
                    pictureParameterSets = listOf(ByteBuffer.wrap(format.csd("csd-1")!!.drop(4).toByteArray()))
                })
            }
            MediaFormat.MIMETYPE_AUDIO_RAW -> AudioSampleEntry("sowt").apply {
                dataReferenceIndex = 1; sampleSize = 16
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT); sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE).toLong()
            }
            else -> throw IllegalArgumentException("the stand-in muxer does not write $mime")
        }
        private val written: List<Sample> = samples.map { SampleImpl(ByteBuffer.wrap(it.first), entry) }
        private val durations = LongArray(samples.size) { i ->
            if (i + 1 < samples.size) samples[i + 1].second.presentationTimeUs - samples[i].second.presentationTimeUs
            else if (mime == MediaFormat.MIMETYPE_AUDIO_RAW) samples[i].first.size / 2L / format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * TIMESCALE / format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            else if (i > 0) samples[i].second.presentationTimeUs - samples[i - 1].second.presentationTimeUs else TIMESCALE / 30
        }
        private val sync = samples.indices.filter { samples[it].second.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0 }.map { it + 1L }.toLongArray()
        private val metaData = TrackMetaData().apply {
            timescale = TIMESCALE
            if (entry is VisualSampleEntry) { width = entry.width.toDouble(); height = entry.height.toDouble() }
        }

        override fun getSampleEntries() = listOf(entry)
        override fun getSampleDurations() = durations
        override fun getTrackMetaData() = metaData
        override fun getHandler() = if (entry is VisualSampleEntry) "vide" else "soun"
        override fun getSamples() = written
        override fun getSyncSamples(): LongArray? = if (entry is VisualSampleEntry) sync else null
        override fun close() = Unit
    }
}

/** Reads the tracks and samples of a real MP4 file. */
@Implements(MediaExtractor::class)
class MediaExtractorStandIn {
    private var tracks: List<Track> = emptyList()
    private var formats: List<MediaFormat> = emptyList()
    private var selected = -1
    private var index = 0
    private var times = LongArray(0)

    @Implementation
    protected fun __constructor__() = Unit

    /**
     * Only files that mp4parser can read as MP4 are opened, and any other file gives an
     * IOException. MediaExtractor reads many more container formats.
     */
    @Implementation
    protected fun setDataSource(path: String) {
        val movie = try { MovieCreator.build(path) } catch (error: Exception) { throw IOException("not an MP4 file: $path", error) }
        tracks = movie.tracks
        formats = tracks.map(::formatOf)
    }

    private fun formatOf(track: Track): MediaFormat {
        val duration = track.duration * 1_000_000 / track.trackMetaData.timescale
        return when (val entry = track.sampleEntries.first()) {
            is VisualSampleEntry -> MediaFormat.createVideoFormat(
                when (entry.type) { "avc1", "avc3" -> MediaFormat.MIMETYPE_VIDEO_AVC; "hvc1", "hev1" -> MediaFormat.MIMETYPE_VIDEO_HEVC; else -> "video/${entry.type}" },
                entry.width, entry.height,
            ).apply {
                entry.getBoxes(AvcConfigurationBox::class.java).firstOrNull()?.let { avc ->
                    setByteBuffer("csd-0", ByteBuffer.wrap(START_CODE + avc.sequenceParameterSets.first().bytes()))
                    setByteBuffer("csd-1", ByteBuffer.wrap(START_CODE + avc.pictureParameterSets.first().bytes()))
                }
            }
            is AudioSampleEntry -> MediaFormat.createAudioFormat(
                if (entry.type == "mp4a") MediaFormat.MIMETYPE_AUDIO_AAC else MediaFormat.MIMETYPE_AUDIO_RAW,
                entry.sampleRate.toInt(), entry.channelCount,
            ).apply {
                entry.getBoxes(ESDescriptorBox::class.java).firstOrNull()?.esDescriptor?.decoderConfigDescriptor?.audioSpecificInfo?.configBytes
                    ?.let { setByteBuffer("csd-0", ByteBuffer.wrap(it)) }
            }
            else -> MediaFormat().apply { setString(MediaFormat.KEY_MIME, "application/${entry.type}") }
        }.apply { setLong(MediaFormat.KEY_DURATION, duration) }
    }

    @Implementation
    protected fun getTrackCount() = tracks.size

    @Implementation
    protected fun getTrackFormat(track: Int): MediaFormat = formats[track]

    /**
     * Selecting a track replaces the earlier selection, so only one track is read. MediaExtractor
     * keeps several selected tracks and returns their samples interleaved.
     */
    @Implementation
    protected fun selectTrack(track: Int) {
        selected = track
        index = 0
        val scale = tracks[track].trackMetaData.timescale
        var time = 0L
        times = tracks[track].sampleDurations.map { duration -> (time * 1_000_000 / scale).also { time += duration } }.toLongArray()
    }

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val sample = tracks.getOrNull(selected)?.samples?.getOrNull(index) ?: return -1
        val bytes = sample.asByteBuffer().bytes()
        buffer.clear()
        buffer.position(offset)
        buffer.put(bytes)
        buffer.limit(offset + bytes.size)
        buffer.position(offset)
        return bytes.size
    }

    @Implementation
    protected fun getSampleTime(): Long = times.getOrNull(index) ?: -1

    @Implementation
    protected fun getSampleTrackIndex(): Int = if (index < times.size) selected else -1

    @Implementation
    protected fun getSampleFlags(): Int {
        val sync = tracks.getOrNull(selected)?.syncSamples ?: return MediaExtractor.SAMPLE_FLAG_SYNC
        return if (index + 1L in sync) MediaExtractor.SAMPLE_FLAG_SYNC else 0
    }

    @Implementation
    protected fun advance(): Boolean = ++index < times.size

    @Implementation
    protected fun release() = tracks.forEach(Track::close)
}

/** A TextureView whose SurfaceTexture becomes available as soon as it has a listener to tell. */
@Implements(TextureView::class)
class TextureViewStandIn : ShadowTextureView() {
    @RealObject
    private lateinit var view: TextureView

    @Implementation
    protected fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        ReflectionHelpers.setField(view, "mListener", listener)
        if (listener != null) Handler(Looper.getMainLooper()).post {
            // The listener is told as soon as it is set, even before layout, with each side of the
            // view raised to at least 1. TextureView reports its texture only once it is attached
            // to a hardware-accelerated window.
            listener.onSurfaceTextureAvailable(SurfaceTexture(false), maxOf(1, view.width), maxOf(1, view.height))
        }
    }
}

/** The microphone's recording monitor: no audio service tells a recording's configuration here. */
@Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
class AudioRecordStandIn {
    @Implementation
    protected fun getActiveRecordingConfiguration(): android.media.AudioRecordingConfiguration? = null
}
