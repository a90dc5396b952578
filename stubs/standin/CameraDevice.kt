// Stand-in for the camera device, a host that these machines lack: Robolectric shadows that play
// the device for CameraX. They answer every capture request (the repeating one about 30 times a
// second) with results that echo the request's settings, move autofocus from scanning to locked,
// hand a still capture a plain JPEG frame, give the preview's SurfaceView a valid surface and show
// that frame there (a pixel copy of the SurfaceView reads it once the device streams to its surface).
// StandInCameras.register adds a back and a front camera; the start and the tests call it.
package standin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraMetadataNative
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadows.ShadowNativeImageReader
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowTotalCaptureResult
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

object StandInCameras {
    fun register(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)
        for ((id, facing) in listOf("0" to CameraMetadata.LENS_FACING_BACK, "1" to CameraMetadata.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val values = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
            val back = facing == CameraMetadata.LENS_FACING_BACK
            val streams = StreamConfigurationMapBuilder.newBuilder()
            for (size in listOf(Size(1920, 1080), Size(640, 480))) streams.addOutputSize(0x21, size)
            for (format in listOf(0x22, 0x23)) for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))) streams.addOutputSize(format, size)
            values.set(CameraCharacteristics.LENS_FACING, facing)
            values.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
            values.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            values.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            values.set(CameraCharacteristics.SENSOR_ORIENTATION, if (back) 90 else 270)
            values.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(1920, 1080))
            values.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            values.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(5.6f, 3.15f))
            values.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN)
            values.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.2f))
            values.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, if (back) 10f else 0f)
            values.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, if (back) 8f else 4f)
            values.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, if (back) 8f else 4f))
            values.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
            values.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
            values.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, if (back) 1 else 0)
            values.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
            values.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1)
            values.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                if (back) intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                else intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF))
            values.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON))
            values.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO))
            values.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
            values.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
            Shadow.extract<ShadowCameraManager>(manager).addCamera(id, characteristics)
        }
    }

    /** The frame a still capture hands out: a plain scene, so that a photo can be told as its own. */
    fun frame(width: Int, height: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        val canvas = Canvas(this)
        canvas.drawColor(Color.rgb(40, 90, 160))
        canvas.drawRect(0f, height * 0.6f, width.toFloat(), height.toFloat(), Paint().apply { color = Color.rgb(70, 140, 60) })
        canvas.drawCircle(width * 0.7f, height * 0.3f, height * 0.12f, Paint().apply { color = Color.rgb(250, 220, 90) })
    }
}

/** The camera's recording profiles, from which CameraX chooses a recording quality. */
@Implements(android.media.CamcorderProfile::class)
class CamcorderProfileStandIn {
    companion object {
        private val sizes = mapOf(
            android.media.CamcorderProfile.QUALITY_HIGH to Size(1920, 1080), android.media.CamcorderProfile.QUALITY_1080P to Size(1920, 1080),
            android.media.CamcorderProfile.QUALITY_720P to Size(1280, 720), android.media.CamcorderProfile.QUALITY_480P to Size(640, 480),
            android.media.CamcorderProfile.QUALITY_LOW to Size(640, 480),
        )

        /**
         * Answers by quality alone and ignores cameraId, so both cameras report the same five
         * qualities, while the platform looks profiles up per camera.
         */
        @JvmStatic
        @Implementation
        fun native_has_camcorder_profile(cameraId: Int, quality: Int) = quality in sizes

        /**
         * Every profile here is H.264 at 30 fps and 4 Mbit/s with mono AAC at 48 kHz, whatever the
         * quality or camera, and the advanced flag is ignored.
         */
        @JvmStatic
        @Implementation
        fun native_get_camcorder_profiles(cameraId: Int, quality: Int, advanced: Boolean): android.media.EncoderProfiles? {
            val size = sizes[quality] ?: return null
            val int = Int::class.javaPrimitiveType
            fun arg(value: Int) = ReflectionHelpers.ClassParameter.from(int, value)
            val video = ReflectionHelpers.callConstructor(android.media.EncoderProfiles.VideoProfile::class.java,
                arg(android.media.MediaRecorder.VideoEncoder.H264), arg(size.width), arg(size.height), arg(30), arg(4_000_000),
                arg(android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline))
            val audio = ReflectionHelpers.callConstructor(android.media.EncoderProfiles.AudioProfile::class.java,
                arg(android.media.MediaRecorder.AudioEncoder.AAC), arg(1), arg(48_000), arg(96_000), arg(android.media.MediaCodecInfo.CodecProfileLevel.AACObjectLC))
            return ReflectionHelpers.callConstructor(android.media.EncoderProfiles::class.java, arg(30), arg(android.media.MediaRecorder.OutputFormat.MPEG_4),
                ReflectionHelpers.ClassParameter.from(Array<android.media.EncoderProfiles.VideoProfile>::class.java, arrayOf(video)),
                ReflectionHelpers.ClassParameter.from(Array<android.media.EncoderProfiles.AudioProfile>::class.java, arrayOf(audio)))
        }
    }
}

/** Plays the camera device for a capture session: every request is answered, with its settings echoed. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class CaptureSessionStandIn {
    @RealObject
    private lateinit var session: CameraCaptureSessionImpl
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-stand-in").apply { isDaemon = true } }
    private var repeating: ScheduledFuture<*>? = null
    private val sequence = AtomicInteger()
    private val frameNumber = AtomicLong()
    @Volatile
    private var focus = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
    @Volatile
    private var scanFrames = 0

    @Implementation
    protected fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback) =
        submit(listOf(request), executor, callback)

    @Implementation
    protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback) =
        submit(requests, executor, callback)

    @Implementation
    protected fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) =
        submit(listOf(request), executorOf(handler), callback)

    @Implementation
    protected fun captureBurst(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) =
        submit(requests, executorOf(handler), callback)

    @Implementation
    protected fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback) =
        repeat(listOf(request), executor, callback)

    @Implementation
    protected fun setRepeatingBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback) =
        repeat(requests, executor, callback)

    @Implementation
    protected fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) =
        repeat(listOf(request), executorOf(handler), callback)

    @Implementation
    protected fun setRepeatingBurst(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) =
        repeat(requests, executorOf(handler), callback)

    @Implementation
    protected fun stopRepeating() {
        repeating?.cancel(false)
        repeating = null
    }

    /**
     * Does nothing here: requests already handed to the worker are still answered, while on a
     * device abortCaptures discards pending and in-flight captures as fast as it can.
     */
    @Implementation
    protected fun abortCaptures() = Unit

    @Implementation
    protected fun close() {
        stopRepeating()
        worker.shutdown()
        ReflectionHelpers.getField<CameraCaptureSession.StateCallback>(session, "mStateCallback")?.onClosed(session)
    }

    private fun executorOf(handler: Handler?) = Executor { (handler ?: Handler(Looper.getMainLooper())).post(it) }

    private fun submit(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int {
        val id = sequence.incrementAndGet()
        worker.execute {
            var last = 0L
            try { requests.forEach { last = answer(it, id, executor, callback) } } catch (e: Throwable) { e.printStackTrace(System.out) }
            executor.execute { callback?.onCaptureSequenceCompleted(session, id, last) }
        }
        return id
    }

    private fun repeat(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int {
        stopRepeating()
        val id = sequence.incrementAndGet()
        // Frames come every 33 ms whatever the request's target frame rate range asks, where a
        // device follows that range.
        repeating = worker.scheduleAtFixedRate({
            try { requests.forEach { answer(it, id, executor, callback) } } catch (e: Throwable) { e.printStackTrace(System.out) }
        }, 0, 33, TimeUnit.MILLISECONDS)
        return id
    }

    /** One frame: started, the JPEG for a still, then the completed result. */
    private fun answer(request: CaptureRequest, id: Int, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Long {
        val number = frameNumber.incrementAndGet()
        // Sensor time is the monotonic clock that CameraX's encoders also read, strictly increasing.
        val timestamp = clock.updateAndGet { maxOf(it + 1_000, System.nanoTime()) }
        when (request.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
            CaptureRequest.CONTROL_AF_TRIGGER_START -> { focus = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN; scanFrames = 2 }
            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL -> focus = CaptureResult.CONTROL_AF_STATE_INACTIVE
        }
        // After AF_TRIGGER_START, ACTIVE_SCAN is reported for the trigger frame and the next, then
        // FOCUSED_LOCKED from the third. Focus always locks here, while a device may end in
        // NOT_FOCUSED_LOCKED.
        if (focus == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN && scanFrames-- <= 0) focus = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
        val result = ShadowTotalCaptureResult.newTotalCaptureResult()
        val values = linkedMapOf<CaptureResult.Key<*>, Any?>()
        // Every request key is echoed unchanged, so a result reports exactly the settings asked
        // for, not those a device would have applied.
        for (key in request.keys) values[resultKey(key)] = request.get(key)
        values[CaptureResult.SENSOR_TIMESTAMP] = timestamp
        // AE and AWB report CONVERGED from the first frame, where a device searches before
        // converging.
        values[CaptureResult.CONTROL_AE_STATE] = CaptureResult.CONTROL_AE_STATE_CONVERGED
        values[CaptureResult.CONTROL_AWB_STATE] = CaptureResult.CONTROL_AWB_STATE_CONVERGED
        values[CaptureResult.CONTROL_AF_STATE] = focus
        val shadow = Shadow.extract<ShadowCaptureResult>(result)
        @Suppress("UNCHECKED_CAST")
        values.forEach { (key, value) -> if (value != null) shadow.set(key as CaptureResult.Key<Any>, value) }
        ReflectionHelpers.setField(android.hardware.camera2.CaptureResult::class.java, result, "mRequest", request)
        ReflectionHelpers.setField(android.hardware.camera2.CaptureResult::class.java, result, "mFrameNumber", number)
        ReflectionHelpers.setField(android.hardware.camera2.CaptureResult::class.java, result, "mSequenceId", id)
        executor.execute { callback?.onCaptureStarted(session, request, timestamp, number) }
        for (target in request.targets) {
            PreviewCopyStandIn.streamed += target
            MediaCodecStandIn.bySurface[target]?.frameRendered(timestamp)
            val field = ReflectionHelpers.getField<Any?>(Shadow.extract(target), "containerImageReader")
            val reader = ((field as? java.util.concurrent.atomic.AtomicReference<*>)?.get() ?: field) as? ImageReader ?: continue
            // Only JPEG readers receive an image; a target of another format gets nothing here,
            // while a device fills every target of the request.
            if (reader.imageFormat == ImageFormat.JPEG) ImageReaderStandIn.deliver(reader, JpegImage(reader.width, reader.height, timestamp))
        }
        executor.execute { callback?.onCaptureCompleted(session, request, result as TotalCaptureResult) }
        return number
    }

    private companion object {
        val clock = AtomicLong()
    }

    private fun resultKey(key: CaptureRequest.Key<*>): CaptureResult.Key<*> =
        CaptureResult.Key::class.java.getDeclaredConstructor(CameraMetadataNative.Key::class.java)
            .apply { isAccessible = true }.newInstance(key.nativeKey)
}

/** A still frame, encoded as the JPEG that a camera's JPEG stream carries. */
class JpegImage(private val width: Int, private val height: Int, private val timestamp: Long) : Image() {
    /**
     * Every still is the same drawn scene compressed at quality 95. The request's JPEG_QUALITY and
     * JPEG_ORIENTATION are not applied, unlike on a device.
     */
    private val bytes = ByteArrayOutputStream().also { StandInCameras.frame(width, height).compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    private val plane = object : Plane() {
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    init {
        mIsImageValid = true
    }

    override fun getFormat() = ImageFormat.JPEG
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = arrayOf(plane)
    override fun close() {
        mIsImageValid = false
    }
}

/** Robolectric's native ImageReader, with a queue in front for the frames that the device hands out. */
@Implements(value = ImageReader::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class ImageReaderStandIn : ShadowNativeImageReader() {
    @RealObject
    private lateinit var reader: ImageReader

    @Implementation
    protected fun acquireNextImage(): Image? = queues[reader]?.poll() ?: direct("acquireNextImage")

    @Implementation
    protected fun acquireLatestImage(): Image? = queues[reader]?.let { queue -> generateSequence { queue.poll() }.lastOrNull() } ?: direct("acquireLatestImage")

    private fun direct(name: String): Image? = if (reader.imageFormat == ImageFormat.JPEG) null else
        org.robolectric.util.reflector.Reflector.reflector(Direct::class.java, reader).let { if (name == "acquireNextImage") it.acquireNextImage() else it.acquireLatestImage() }

    @org.robolectric.util.reflector.ForType(ImageReader::class)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        fun acquireNextImage(): Image?

        @org.robolectric.util.reflector.Direct
        fun acquireLatestImage(): Image?
    }

    companion object {
        private val queues = ConcurrentHashMap<ImageReader, ConcurrentLinkedQueue<Image>>()

        fun deliver(reader: ImageReader, image: Image) {
            queues.getOrPut(reader) { ConcurrentLinkedQueue() }.add(image)
            ImageReader::class.java.getDeclaredMethod("postEventFromNative", Any::class.java)
                .apply { isAccessible = true }.invoke(null, WeakReference(reader))
        }
    }
}

/** A SurfaceView whose holder reports a valid surface of the fixed size asked for. */
@Implements(SurfaceView::class)
class SurfaceViewStandIn : ShadowSurfaceView() {
    private val standIn = Holder()

    @Implementation
    override fun getHolder(): SurfaceHolder = standIn

    @Implementation
    override fun onAttachedToWindow() = Unit

    class Holder : SurfaceHolder {
        private val callbacks = linkedSetOf<SurfaceHolder.Callback>()
        private var reader: ImageReader? = null

        override fun addCallback(callback: SurfaceHolder.Callback) { callbacks += callback }
        override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks -= callback }
        override fun isCreating() = false
        @Deprecated("Deprecated in Java")
        override fun setType(type: Int) = Unit
        override fun setFixedSize(width: Int, height: Int) {
            if (reader?.let { it.width == width && it.height == height } == true) return
            reader?.close()
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            Handler(Looper.getMainLooper()).post {
                callbacks.toList().forEach { it.surfaceCreated(this); it.surfaceChanged(this, PixelFormat.RGBA_8888, width, height) }
            }
        }
        /**
         * Layout size, format and keep-screen-on are ignored here; only setFixedSize changes the
         * surface.
         */
        override fun setSizeFromLayout() = Unit
        override fun setFormat(format: Int) = Unit
        override fun setKeepScreenOn(screenOn: Boolean) = Unit
        /**
         * Always null here, even with a valid surface, while the platform holder hands out a
         * Canvas once its surface is valid.
         */
        override fun lockCanvas(): Canvas? = null
        override fun lockCanvas(dirty: Rect?): Canvas? = null
        override fun unlockCanvasAndPost(canvas: Canvas) = Unit
        override fun getSurfaceFrame() = Rect(0, 0, reader?.width ?: 0, reader?.height ?: 0)
        override fun getSurface(): Surface? = reader?.surface
    }
}
