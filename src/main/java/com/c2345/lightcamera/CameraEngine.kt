/*
 * Drives a CameraX camera for one screen. bind picks the back camera, or else the front one, and
 * binds preview, still capture and, where the device allows it, a low-quality video recorder to
 * the given lifecycle. It then publishes zoom and exposure limits through the state flow and
 * starts a loop that redraws the preview in the chosen look. zoom, exposure and focus act on the
 * bound camera and do nothing before bind succeeds, and capture needs the still use case that bind
 * stores. unbind drops the use cases and keeps only an error in the state; close also drops the
 * mode-swipe callback.
 */
package com.c2345.lightcamera

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.await
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The camera on CameraX: binds preview, still capture and the Live clip's recorder to the screen's
 * lifecycle, reports what the screen shows as [state], and captures into the store's folder.
 */
class CameraEngine(
    private val app: Application,
    private val store: PhotoStore,
    private val processor: PhotoProcessor,
    private val scope: CoroutineScope,
) {
    /**
     * Writers either replace the state whole (bind, unbind) or copy it with update, which retries
     * on conflict, so changes from the frame loop and from the controls do not overwrite each
     * other.
     */
    private val mutableState = MutableStateFlow(CameraState())
    val state: StateFlow<CameraState> = mutableState.asStateFlow()

    /** Told when the preview stops, so the screen leaves style mode, which samples its frames. */
    var onModeSwipe: ((Boolean) -> Unit)? = null

    /** The look shown on the preview frames; the original look shows the plain preview. */
    var look: Look = Look.original

    /**
     * Kept so that unbind can release every use case; the fields below only hold the parts needed
     * to drive the camera.
     */
    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var still: ImageCapture? = null
    /**
     * Null when the recorder could not be bound alongside the others; capture then takes no clip
     * even when live is asked.
     */
    private var video: VideoCapture<Recorder>? = null
    /**
     * The look loop of the latest bind. It is cancelled before a new one starts and on unbind, so
     * only one loop samples the view at a time.
     */
    private var frames: Job? = null

    fun bind(owner: LifecycleOwner, view: PreviewView) {
        scope.launch {
            try {
                // Any failure from here on, including a device with no camera, falls to the catch
                // and becomes the state's error.
                val cameras = ProcessCameraProvider.getInstance(app).await().also { provider = it }
                val selector = listOf(CameraSelector.DEFAULT_BACK_CAMERA, CameraSelector.DEFAULT_FRONT_CAMERA)
                    .firstOrNull { cameras.hasCamera(it) } ?: throw IllegalStateException("没有找到可用的相机")
                val preview = Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider }
                val capture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
                val recorder = VideoCapture.withOutput(Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.LOWEST)).build())
                // Clears the use cases of an earlier bind, so a retry after an error starts from
                // nothing.
                cameras.unbindAll()
                // A camera that cannot record as well still takes photos, without Live clips.
                val bound = runCatching { cameras.bindToLifecycle(owner, selector, preview, capture, recorder) }
                    .getOrElse { cameras.unbindAll(); cameras.bindToLifecycle(owner, selector, preview, capture) }
                camera = bound
                still = capture
                // isBound is true only if the first bind, the one with the recorder, succeeded;
                // after the fallback, video stays null.
                video = recorder.takeIf { cameras.isBound(it) }
                val zoom = bound.cameraInfo.zoomState.value
                val exposure = bound.cameraInfo.exposureState
                // Replaces the whole state, which clears any earlier error and focus point. If the
                // zoom state is not published yet, zoom, minimum and maximum are all 1, so zoom
                // requests are pinned to 1x.
                mutableState.value = CameraState(
                    ready = true,
                    zoom = zoom?.zoomRatio ?: 1f,
                    minimum = zoom?.minZoomRatio ?: 1f,
                    maximum = zoom?.maxZoomRatio ?: 1f,
                    exposure = exposure.exposureCompensationIndex,
                    exposureMin = exposure.exposureCompensationRange.lower,
                    exposureMax = exposure.exposureCompensationRange.upper,
                    exposureStep = exposure.exposureCompensationStep.toFloat(),
                )
                frames?.cancel()
                frames = scope.launch { showLook(view) }
            } catch (error: Exception) {
                // The camera is left not ready, with the exception's message or a default text
                // when the exception has none.
                mutableState.value = CameraState(error = error.message ?: "相机无法打开")
            }
        }
    }

    // While a look other than the original is chosen, the preview frames are shown in that look.
    private suspend fun showLook(view: PreviewView) {
        // scope.isActive only ends the loop with the whole scope; cancelling the frames job alone
        // ends it at the next delay.
        while (scope.isActive) {
            // Read once per pass, so a look change made during rendering takes effect on the next
            // pass.
            val chosen = look
            // view.bitmap can be null when the preview has no frame yet; that case takes the same
            // path as the original look.
            val frame = if (chosen == Look.original) null else view.bitmap
            if (frame == null) {
                mutableState.update { it.copy(preview = null, streaming = false) }
            } else {
                // Rendering runs off the main thread. A failure clears the overlay and records
                // previewError, but the loop keeps running and tries again on the next pass.
                runCatching { withContext(Dispatchers.Default) { processor.render(frame, Adjustments(chosen)) } }
                    .onSuccess { rendered -> mutableState.update { it.copy(preview = rendered, streaming = true, previewError = null) } }
                    .onFailure { error -> mutableState.update { it.copy(preview = null, streaming = false, previewError = error.message ?: "无法预览风格") } }
                // The copy taken from the view is recycled on every pass, whether rendering worked
                // or not.
                frame.recycle()
            }
            // With nothing to render the loop polls every 250 ms; while styling, it waits 60 ms
            // between frames on top of the render time.
            delay(if (frame == null) 250 else 60)
        }
    }

    fun zoom(ratio: Float) {
        // Before bind or after unbind there is no camera, and the call does nothing.
        val bound = camera ?: return
        // Clamped to the limits published by bind: with a range of 0.6 to 10, a request for 0.5
        // sets 0.6. The state takes the clamped value at once, without waiting for the camera's
        // answer.
        val value = ratio.coerceIn(state.value.minimum, state.value.maximum)
        bound.cameraControl.setZoomRatio(value)
        mutableState.update { it.copy(zoom = value) }
    }

    fun exposure(index: Int) {
        val bound = camera ?: return
        // The value is an index of compensation steps, not an EV value: with a range of -12 to 12,
        // a request for 20 sets 12.
        val value = index.coerceIn(state.value.exposureMin, state.value.exposureMax)
        bound.cameraControl.setExposureCompensationIndex(value)
        mutableState.update { it.copy(exposure = value) }
    }

    /** Focuses and meters on a point of the preview, given in the view's pixels. */
    fun focus(view: PreviewView, x: Float, y: Float) {
        val bound = camera ?: return
        // The view's metering point factory maps the tap's view pixels to a point on the camera's
        // image.
        val action = FocusMeteringAction.Builder(view.meteringPointFactory.createPoint(x, y)).build()
        mutableState.update { it.copy(focusX = x, focusY = y, focusing = true, focusLocked = false) }
        scope.launch {
            // A failed or interrupted request counts as not locked.
            val locked = runCatching { bound.cameraControl.startFocusAndMetering(action).await().isFocusSuccessful }.getOrDefault(false)
            // Only the latest tap settles the ring. If another tap moved the focus point in the
            // meantime, this older result is dropped.
            if (state.value.focusX == x && state.value.focusY == y) mutableState.update { it.copy(focusing = false, focusLocked = locked) }
        }
    }

    /**
     * Takes a still into the store's folder and, with [live], a short clip around it; both files go
     * to [onSaved]. Nothing is kept when the capture fails.
     */
    @SuppressLint("MissingPermission")
    fun capture(live: Boolean, onSaved: (File, File?) -> Unit, onError: (String) -> Unit) {
        val capture = still ?: return onError("相机还没有准备好")
        // While a capture is running, further calls return without calling either callback.
        if (state.value.busy) return
        // Set before the coroutine starts, so a call made right after this one already sees busy.
        mutableState.update { it.copy(busy = true) }
        scope.launch {
            val photo = store.temporary("jpg")
            // A clip file is made only when live is asked and a recorder is bound.
            val clip = if (live && video != null) store.temporary("mp4") else null
            try {
                val recording = clip?.let { file ->
                    val started = Job()
                    val finished = Job()
                    // clip exists only when video was non-null when the clip file was chosen; the
                    // non-null assertion relies on that.
                    val pending = video!!.output.prepareRecording(app, FileOutputOptions.Builder(file).build())
                    // Audio is enabled only if the permission is held at this moment; otherwise
                    // the clip is silent.
                    val audio = ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    val active = (if (audio) pending.withAudioEnabled() else pending).start(ContextCompat.getMainExecutor(app)) { event ->
                        if (event is VideoRecordEvent.Start) started.complete()
                        if (event is VideoRecordEvent.Finalize) {
                            // A finalize that arrives without a start, when recording could not
                            // begin, also releases the wait for start, so the join below cannot
                            // hang on it.
                            started.complete()
                            if (event.hasError()) finished.completeExceptionally(IllegalStateException("Live 片段录制失败")) else finished.complete()
                        }
                    }
                    // The clip is running before the still is taken, so that it surrounds the shot.
                    started.join()
                    active to finished
                }
                // Turns the capture callback into a suspension. An ImageCaptureException resumes
                // the coroutine with an error and leads to the catch, which deletes both files.
                suspendCancellableCoroutine { continuation: CancellableContinuation<Unit> ->
                    capture.takePicture(ImageCapture.OutputFileOptions.Builder(photo).build(), ContextCompat.getMainExecutor(app),
                        object : ImageCapture.OnImageSavedCallback {
                            override fun onImageSaved(output: ImageCapture.OutputFileResults) = continuation.resume(Unit)
                            override fun onError(exception: ImageCaptureException) = continuation.resumeWithException(exception)
                        })
                }
                // For a Live shot, the clip records LIVE_MILLIS more, is stopped, and is only
                // handed on after its finalize event has arrived.
                recording?.let { (active, finished) ->
                    delay(LIVE_MILLIS)
                    active.stop()
                    finished.join()
                    // Completing a Job exceptionally marks it cancelled, and join does not
                    // rethrow, so this check is where a finalize error is turned into a failure.
                    if (finished.isCancelled) throw IllegalStateException("Live 片段录制失败")
                }
                onSaved(photo, clip)
            } catch (error: Exception) {
                // Any failure, of the still or of the clip, deletes both files, so the callee gets
                // either both files or nothing.
                photo.delete()
                clip?.delete()
                onError(error.message ?: "拍摄失败")
            } finally {
                // Runs on success and on failure, so the shutter is released even when onSaved or
                // onError throws.
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * The frame loop is cancelled first, so it stops sampling the view before the camera is
     * released.
     */
    fun unbind() {
        frames?.cancel()
        provider?.unbindAll()
        camera = null
        still = null
        video = null
        // Keeps only the error, so a camera that failed to open still shows its message after
        // unbind. Everything else returns to the defaults, including ready.
        mutableState.update { CameraState(error = it.error) }
        // Tells the screen to leave style mode, because the preview frames it samples are gone.
        onModeSwipe?.invoke(false)
    }

    fun close() {
        unbind()
        // Dropping the callback after unbind has used it releases the screen's state that the
        // callback holds.
        onModeSwipe = null
    }

    private companion object {
        /** How long the Live clip keeps recording after the still is taken. */
        const val LIVE_MILLIS = 1_500L
    }
}
