/*
 * Composes the camera page around one PreviewView kept across recompositions. Effects bind
 * vm.camera to the lifecycle owner again each time attempt changes, ask for the camera permission
 * when it is missing, and install the mode-swipe callback. The gesture handlers on the preview
 * call focus, exposure and zoom. They read the latest camera state through current, not the state
 * captured when their pointer block started. Over the preview the page draws the styled frame, the
 * focus ring, the countdown and an error panel with retry and album buttons. The top bar holds the
 * timer and Live switches, and the bottom area holds the zoom stops, the style strip, the
 * newest-photo thumbnail and the shutter.
 */
package com.c2345.lightcamera

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MotionPhotosOff
import androidx.compose.material.icons.outlined.MotionPhotosOn
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The camera page: the full-screen preview with its gestures (pinch zoom that snaps to the stops,
 * vertical drag for exposure, tap to focus, horizontal swipe for style mode), the shutter with its
 * timer and Live switch, and the way out to the library or, without a camera, to the picker.
 */
@Composable
fun CameraScreen(vm: CameraViewModel, ui: StudioState, photos: List<PhotoEntry>, onPick: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val camera by vm.camera.state.collectAsStateWithLifecycle()
    // The same view is given to bind, to focus and to the swipe handler, so it must survive
    // recomposition.
    val preview = remember { PreviewView(context) }
    // Timer length in seconds; the timer button cycles it through 0, 3 and 10.
    val timer = remember { mutableIntStateOf(0) }
    // While above zero, the remaining count is drawn over the preview and the shutter is disabled.
    val countdown = remember { mutableIntStateOf(0) }
    val live = remember { mutableStateOf(false) }
    // These four states are shared with StyleSwipeHandler and StyleStrip; the mode-swipe callback
    // below sets both styleMode and styleOpen.
    val styleMode = remember { mutableStateOf(false) }
    val styleOpen = remember { mutableStateOf(false) }
    val sample = remember { mutableStateOf<Bitmap?>(null) }
    val selected = remember { mutableStateOf(Look.original) }
    val scope = rememberCoroutineScope()
    // Each new attempt binds the camera again; a refused permission is shown like a camera error.
    var attempt by remember { mutableIntStateOf(0) }
    var refused by remember { mutableStateOf(false) }
    // A grant bumps attempt, which reruns the binding effect; a refusal only shows the permission
    // message, so there is no request loop.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        refused = !granted
        if (granted) attempt++
    }
    // Keyed on owner and attempt: each change first disposes the previous CameraUnbinder, then
    // binds again or asks for the permission.
    DisposableEffect(owner, attempt) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            vm.camera.bind(owner, preview)
        } else {
            permission.launch(Manifest.permission.CAMERA)
        }
        CameraUnbinder(vm)
    }
    DisposableEffect(vm) {
        // The engine calls this with false on unbind, which closes the style strip together with
        // style mode.
        vm.camera.onModeSwipe = { open -> styleMode.value = open; styleOpen.value = open }
        ModeSwipeReset(vm)
    }
    // Coming back to the page retries a camera that could not be opened before.
    DisposableEffect(owner) {
        // Resuming the page bumps attempt only when the camera is in error, so a working camera is
        // not bound again on every resume.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && vm.camera.state.value.error != null) attempt++
        }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }
    val look = selected.value
    // Runs after each committed composition, so vm.camera.look, which the frame loop reads,
    // follows the strip's selection.
    SideEffect { vm.camera.look = look }
    // The pointer blocks are keyed only on preview and so are not restarted when the state
    // changes; they read this reference to see the newest state.
    val current by rememberUpdatedState(camera)
    val stops = PhotoMath.zoomStops(camera.minimum, camera.maximum)
    // A camera error takes precedence; the permission text shows only when there is no camera
    // error and the permission was refused.
    val error = camera.error ?: if (refused) "需要相机权限才能拍照" else null

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            { preview },
            Modifier
                .fillMaxSize()
                .testTag("相机预览")
                .pointerInput(preview, StyleSwipeHandler(preview, styleMode, styleOpen, sample, selected))
                .pointerInput(preview) { detectTapGestures { vm.camera.focus(preview, it.x, it.y) } }
                .pointerInput(preview) {
                    var start = 0
                    var moved = 0f
                    // Each drag step passes the index from the drag's start and the total movement
                    // so far, so every result is computed from the start, not from the previous
                    // step.
                    detectVerticalDragGestures(
                        onDragStart = { start = current.exposure; moved = 0f },
                        onVerticalDrag = { change, amount ->
                            change.consume()
                            moved += amount
                            vm.camera.exposure(PhotoMath.exposureIndex(start, moved, size.height.toFloat(), current.exposureMin, current.exposureMax))
                        },
                    )
                }
                .pointerInput(preview) {
                    awaitEachGesture {
                        // requireUnconsumed is false, so the pinch still starts when another
                        // handler has already consumed the first touch.
                        awaitFirstDown(requireUnconsumed = false)
                        // The magnet judges the whole gesture: the zoom at its start times every step since.
                        val begin = current.zoom
                        var scale = 1f
                        do {
                            val event = awaitPointerEvent()
                            // Only events with two or more pointers zoom; one-finger moves are
                            // left to the drag, swipe and tap handlers.
                            if (event.changes.size > 1) {
                                val state = current
                                scale *= event.calculateZoom()
                                val raw = begin * scale
                                vm.camera.zoom(PhotoMath.magnet(raw, state.zoom, PhotoMath.zoomStops(state.minimum, state.maximum), state.minimum, state.maximum))
                                // Consuming the changes keeps the vertical-drag handler from
                                // treating the pinch as an exposure drag.
                                event.changes.forEach { it.consume() }
                            }
                        } while (event.changes.any { it.pressed })
                    }
                },
        )
        // The rendered frame covers the preview only while the engine is streaming and a look
        // other than the original is selected; otherwise the live PreviewView shows through.
        camera.preview?.takeIf { camera.streaming && selected.value != Look.original }?.let {
            Image(it.asImageBitmap(), selected.value.label, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        val focusX = camera.focusX
        val focusY = camera.focusY
        if (focusX != null && focusY != null) {
            // Half of the 56 dp ring in pixels, so the ring is centred on the tapped point.
            val half = with(LocalDensity.current) { 28.dp.roundToPx() }
            Box(
                Modifier
                    .offset { IntOffset(focusX.roundToInt() - half, focusY.roundToInt() - half) }
                    .size(56.dp)
                    .border(1.5.dp, if (camera.focusLocked) Color(0xFFFFD54F) else Color.White, CircleShape)
                    .testTag("对焦点"),
            )
        }
        if (countdown.intValue > 0) {
            Text("${countdown.intValue}", Modifier.align(Alignment.Center), color = Color.White, fontSize = 96.sp)
        }
        error?.let {
            Column(
                Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                val dark = ButtonDefaults.buttonColors(containerColor = Color(0xFF35363A))
                Text(it, color = Color.White, fontSize = 15.sp)
                // Retry clears the refusal and bumps attempt; if the permission is still missing,
                // the effect asks for it again.
                Button({ refused = false; attempt++ }, colors = dark, content = retryButtonContent)
                Button(onPick, colors = dark, content = pickFromAlbumButtonContent)
            }
        }
        Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                QuietButton(Icons.Outlined.Timer, "定时", { timer.intValue = when (timer.intValue) { 0 -> 3; 3 -> 10; else -> 0 } }, tint = Color.White)
                if (timer.intValue > 0) Text("${timer.intValue}s", color = Color.White, fontSize = 13.sp)
            }
            QuietButton(
                if (live.value) Icons.Outlined.MotionPhotosOn else Icons.Outlined.MotionPhotosOff,
                if (live.value) "关闭Live" else "开启Live",
                { live.value = !live.value },
                tint = if (live.value) Color(0xFFFFD54F) else Color.White,
            )
        }
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(bottom = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (camera.ready) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                stops.forEach { stop ->
                    val active = kotlin.math.abs(camera.zoom - stop) < 0.01f
                    TextButton({ vm.camera.zoom(stop) }, Modifier.testTag("变焦-$stop")) {
                        // Whole stops drop the decimals: 2.0 shows as 2x, and 0.6 as 0.6x.
                        Text(if (stop % 1f == 0f) "${stop.toInt()}x" else "%.1fx".format(stop), color = if (active) Color(0xFFFFD54F) else Color.White, fontSize = 13.sp)
                    }
                }
            }
            if (styleOpen.value) CompositionLocalProvider(LocalContentColor provides Color.White) {
                StyleStrip(sample.value, selected.value, vm.processor) { selected.value = it }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 28.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Thumbnail of the first entry in photos, loaded at size 256; with no photos the
                // box stays empty.
                val newest = rememberPhoto(photos.firstOrNull()?.let { vm.store.file(it.current) }, 256)
                Box(
                    Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFF35363A))
                        .clickable { vm.navigate(Page.PHOTOS) }.testTag("照片"),
                ) {
                    newest?.let { Image(it.asImageBitmap(), "最新照片", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                }
                // Any capture in progress, app-wide work shown by ui.busy, or a running countdown
                // disables the shutter.
                val enabled = camera.ready && !camera.busy && ui.busy == null && countdown.intValue == 0
                // The tap launches countdownCapture in the page's scope, with the look selected at
                // the moment of the tap.
                Box(
                    Modifier.size(76.dp).border(4.dp, Color.White, CircleShape).padding(8.dp).clip(CircleShape)
                        .background(if (enabled) Color.White else Color.Gray)
                        .clickable(enabled) { scope.launch { countdownCapture(vm, timer, countdown, live, selected.value) } }
                        .testTag("拍照"),
                )
                // An empty box as wide as the thumbnail, so that SpaceBetween keeps the shutter
                // centred.
                Box(Modifier.size(52.dp))
            }
        }
    }
}
