/*
 * Hosts the app's Compose interface: the activity turns on edge-to-edge drawing and renders
 * LightCameraApp, which collects the view model's ui state and photo list and shows one screen per
 * page. Around that routing it keeps the system bar icon appearance, the keep-screen-on flag and
 * back navigation in step with the current page. It also overlays a timed message, an error dialog
 * and a report dialog. The remaining composables are shared pieces for the screens: icon and tool
 * buttons, a header, a busy badge, a bitmap decoded off the main thread, and PhotoCanvas, which
 * shows a photo with zoom and pan, an optional before/after split and tappable text boxes.
 */
package com.c2345.lightcamera

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars from here on, which is why the header applies
        // status bar padding and the message overlay applies navigation bar padding.
        enableEdgeToEdge()
        setContent { LightCameraApp() }
    }
}

/**
 * Root composable: every screen and dialog reads the same collected state, so a change in the view
 * model's flows recomposes whichever page is current.
 */
@Composable
fun LightCameraApp(model: CameraViewModel = viewModel()) {
    // Lifecycle-aware collection stops while the activity is stopped and resumes with the latest
    // value.
    val state by model.ui.collectAsStateWithLifecycle()
    val photos by model.photos.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val dark = isSystemInDarkTheme()
    val colors = if (dark) {
        darkColorScheme(
            primary = Color(0xFFF3F3F5), onPrimary = Color(0xFF111214), primaryContainer = Color(0xFF35363A), onPrimaryContainer = Color.White,
            secondary = Color(0xFFB6B7BD), secondaryContainer = Color(0xFF35363A), onSecondaryContainer = Color.White,
            background = Color(0xFF101113), surface = Color(0xFF1A1B1E), surfaceVariant = Color(0xFF303136), onSurfaceVariant = Color(0xFFC3C4C9),
            surfaceTint = Color.Transparent, outline = Color(0xFF75767C), outlineVariant = Color(0xFF46474D),
            surfaceContainer = Color(0xFF242529), surfaceContainerHigh = Color(0xFF2C2D31)
        )
    } else {
        lightColorScheme(
            primary = Color(0xFF17181B), onPrimary = Color.White, primaryContainer = Color(0xFFE4E4E7), onPrimaryContainer = Color(0xFF17181B),
            secondary = Color(0xFF686A70), secondaryContainer = Color(0xFFE4E4E7), onSecondaryContainer = Color(0xFF17181B),
            background = Color(0xFFF5F5F7), surface = Color.White, surfaceVariant = Color(0xFFEDEDF0), onSurfaceVariant = Color(0xFF62636A),
            surfaceTint = Color.Transparent, outline = Color(0xFF85868D), outlineVariant = Color(0xFFD4D4D8),
            surfaceContainer = Color(0xFFEDEDF0), surfaceContainerHigh = Color(0xFFE5E5E8)
        )
    }
    // Runs after every successful recomposition, so the bar icons follow page changes.
    // Light-appearance icons are requested only in light theme off the camera page; the dark theme
    // or the camera page gets the opposite setting.
    SideEffect {
        // When the context is not a ComponentActivity the cast yields null and the bar appearance
        // is left unchanged.
        val window = (context as? ComponentActivity)?.window
        if (window != null) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.isAppearanceLightStatusBars = !dark && state.page != Page.CAMERA
            controller.isAppearanceLightNavigationBars = !dark && state.page != Page.CAMERA
        }
    }
    // A cancelled pick returns a null uri, and only a non-null uri reaches model.import.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(model::import) }

    // Keep the screen awake while the camera is shown
    DisposableEffect(state.page) {
        val window = (context as? ComponentActivity)?.window
        if (state.page == Page.CAMERA) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Because the effect is keyed on the page, each page change first disposes the previous
        // effect, clearing the flag, and then re-adds it only if the new page is the camera.
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    // Back is intercepted only off the camera page or while work is running. On an idle camera
    // page the system handles it. A running task is cancelled before any navigation happens.
    // Otherwise editor and live go to photo, photo goes to photos, and every other page returns to
    // the camera.
    BackHandler(state.page != Page.CAMERA || state.busy != null) {
        if (state.busy != null) model.cancel()
        else model.navigate(when (state.page) { Page.EDITOR, Page.LIVE -> Page.PHOTO; Page.PHOTO -> Page.PHOTOS; else -> Page.CAMERA })
    }

    MaterialTheme(colorScheme = colors) {
        Surface(Modifier.fillMaxSize(), color = colors.background) {
            Box(Modifier.fillMaxSize()) {
                when (state.page) {
                    Page.EDITOR -> EditorScreen(model, state)
                    // The selected id may match no photo, in which case these screens receive
                    // null.
                    Page.LIVE -> LiveScreen(model, state, photos.firstOrNull { it.id == state.selected })
                    Page.PHOTO -> PhotoScreen(model, state, photos.firstOrNull { it.id == state.selected })
                    // The camera and library screens both launch the same picker, limited to
                    // images.
                    Page.CAMERA -> CameraScreen(model, state, photos) { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                    Page.PHOTOS -> LibraryScreen(model, photos) { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                    Page.SETTINGS -> SettingsScreen(model)
                }
                // The message sits 96dp above the navigation bar so it clears the bottom controls.
                state.message?.let {
                    Surface(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 96.dp), RoundedCornerShape(24.dp), color = colors.inverseSurface) {
                        Text(it, Modifier.padding(horizontal = 18.dp, vertical = 10.dp), color = colors.inverseOnSurface, fontSize = 13.sp)
                    }
                    // Keyed on the message text, so a different message restarts the 2600 ms
                    // timer. Once the delay ends the message is cleared and the overlay
                    // disappears.
                    LaunchedEffect(it) { delay(2600); model.clearMessage() }
                }
            }
        }
        // Dismissing the dialog from outside only clears the error, while its confirm button calls
        // clearDamagedAndReload instead.
        state.error?.let {
            AlertDialog(
                { model.clearError() },
                { TextButton({ model.clearDamagedAndReload() }) { Text("确定") } },
                title = { Text("出错了") },
                text = { Text(it, fontSize = 14.sp) }
            )
        }
        // The report text is wrapped in a selection container so the user can select and copy it.
        state.report?.let {
            AlertDialog(
                { model.clearReport() },
                { TextButton({ model.clearReport() }) { Text("关闭") } },
                title = { Text("报告") },
                text = { SelectionContainer { Text(it, fontSize = 14.sp) } }
            )
        }
    }
}

/**
 * The label serves as both the test tag and the content description. The 23dp icon sits inside a
 * 48dp touch target.
 */
@Composable
fun QuietButton(icon: ImageVector, label: String, onClick: () -> Unit, enabled: Boolean = true, tint: Color = LocalContentColor.current) {
    IconButton(onClick, Modifier.size(48.dp).testTag(label), enabled = enabled) {
        Icon(icon, label, Modifier.size(23.dp), tint)
    }
}

/**
 * The back button is drawn first and the title takes all remaining width through weight, so the
 * actions are pushed to the right end.
 */
@Composable
fun WorkspaceHeader(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        QuietButton(Icons.Outlined.ArrowBack, "返回", onBack)
        Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        actions()
    }
}

/**
 * When disabled, the click is ignored and the icon is drawn at 30% alpha, while the text keeps the
 * current content color.
 */
@Composable
fun ToolButton(title: String, icon: ImageVector, onClick: () -> Unit, enabled: Boolean = true) {
    Column(
        Modifier
            .widthIn(min = 64.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 10.dp)
            .testTag(title),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val color = if (enabled) LocalContentColor.current else LocalContentColor.current.copy(alpha = 0.30f)
        Icon(icon, title, Modifier.size(23.dp), color)
        Spacer(Modifier.height(6.dp)); Text(title, fontSize = 12.sp)
    }
}

/**
 * A null progress shows an indeterminate spinner. Otherwise the value is clamped to the 0..1
 * range, so 1.3 draws a full ring and -0.2 an empty one.
 */
@Composable
fun ProcessingMark(title: String, progress: Float?) {
    Surface(shape = RoundedCornerShape(28.dp), color = Color.Black.copy(alpha = 0.67f), contentColor = Color.White) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            if (progress == null) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 1.8.dp)
            } else {
                CircularProgressIndicator({ progress.coerceIn(0f, 1f) }, Modifier.size(18.dp), color = Color.White, strokeWidth = 1.8.dp)
            }
            Text(title, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/**
 * The result starts as null and is replaced once decoding finishes. The producer is keyed on the
 * file path, so a new File object with the same path is not decoded again.
 */
@Composable
fun rememberPhoto(file: File?, edge: Int = 2048, onError: (String) -> Unit = {}): Bitmap? {
    return produceState<Bitmap?>(null, file?.path) {
        // Decoding runs on the IO dispatcher to keep the main thread free. Edge defaults to 2048
        // and is passed through to readPhoto.
        value = file?.let { withContext(Dispatchers.IO) { readPhoto(it, edge, onError) } }
    }.value
}

/**
 * Shows a bitmap fitted to the available space. Two pointer handlers drive the shared zoom and pan
 * state, and a draggable divider reveals the original image to its left when compare is on. Text
 * regions are drawn as tappable boxes while unzoomed. A processing badge or spinner covers the
 * busy and loading cases.
 */
@Composable
fun PhotoCanvas(
    bitmap: Bitmap?,
    modifier: Modifier = Modifier,
    original: Bitmap? = null,
    compare: Boolean = false,
    busy: String? = null,
    progress: Float? = null,
    regions: List<TextRegion> = emptyList(),
    textSize: Pair<Int, Int>? = null,
    onHold: ((Boolean) -> Unit)? = null
) {
    // Zoom, pan and split are remembered per bitmap, so a new bitmap resets them to 1, zero and
    // 0.5.
    val scale = remember(bitmap) { mutableFloatStateOf(1f) }
    val offset = remember(bitmap) { mutableStateOf(Offset.Zero) }
    val split = remember(bitmap) { mutableFloatStateOf(0.5f) }
    // The measured width is kept in state so the gesture handlers and the divider offset can read
    // the latest layout width.
    val width = remember { mutableFloatStateOf(1f) }
    var copied by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current
    // The tap handler restarts only when the bitmap changes, so it reads onHold through this
    // updated state to always call the current callback.
    val latestHold = rememberUpdatedState(onHold)
    BoxWithConstraints(
        modifier.fillMaxWidth().clipToBounds().testTag("照片画布"),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false
    ) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // Written during layout composition on every pass, keeping the width current for the
        // handlers below.
        width.floatValue = widthPx
        if (bitmap != null) {
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(bitmap, width.floatValue, heightPx) { handlePhotoTransform(heightPx, scale, offset, width) }
                    .pointerInput(bitmap) { handlePhotoTaps(scale, offset, latestHold) }
            ) {
                // Both images share this layer, so the original stays aligned with the processed
                // photo under any zoom and pan.
                val layer = Modifier.fillMaxSize().graphicsLayer(scaleX = scale.floatValue, scaleY = scale.floatValue, translationX = offset.value.x, translationY = offset.value.y)
                Image(bitmap.asImageBitmap(), "当前照片", layer, contentScale = ContentScale.Fit)
                if (compare && original != null) {
                    // Show the original only left of the split line
                    Box(
                        Modifier
                            .fillMaxSize()
                            .drawWithContent { clipRect(right = size.width * split.floatValue) { this@drawWithContent.drawContent() } }
                    ) {
                        Image(original.asImageBitmap(), "原始照片", layer, contentScale = ContentScale.Fit)
                    }
                }
                // Boxes are placed against the unzoomed fitted image and ignore the pan offset, so
                // they are hidden whenever the scale differs from 1.
                if (regions.isNotEmpty() && textSize != null && scale.floatValue == 1f) {
                    // Map text regions from image pixels onto the fitted image
                    val factor = min(widthPx / textSize.first, heightPx / textSize.second)
                    val imageLeft = (widthPx - textSize.first * factor) / 2f
                    val imageTop = (heightPx - textSize.second * factor) / 2f
                    regions.forEach { region ->
                        val box = region.box
                        Box(
                            Modifier
                                .offset { IntOffset((imageLeft + box.left * factor).roundToInt(), (imageTop + box.top * factor).roundToInt()) }
                                .size(width = with(density) { (box.width() * factor).toDp() }, height = with(density) { (box.height() * factor).toDp() })
                                .background(Color(0xFF7CC3FF).copy(alpha = 0.20f))
                                .border(1.dp, Color(0xFFE5F3FF))
                                .clickable { copied = region.text }
                        )
                    }
                }
            }
            // The labels match the clipping: the original is on the left and the processed image
            // on the right.
            if (compare && original != null) {
                Row(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    SmallLabel("原图"); SmallLabel("处理后")
                }
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .offset { IntOffset((width.floatValue * split.floatValue).roundToInt() - 22.dp.roundToPx(), 0) }
                        .width(44.dp).fillMaxHeight()
                        .pointerInput(width.floatValue) { handlePhotoDrag(split, width) }
                        .testTag("拖动对比"),
                    contentAlignment = Alignment.Center
                ) {
                    Box(Modifier.width(1.dp).fillMaxHeight(0.86f).background(Color.White))
                    Surface(shape = RoundedCornerShape(30.dp), color = Color.White, shadowElevation = 4.dp, content = arrowsLabelContent)
                }
            }
        } else if (busy == null) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        }
        if (busy != null) ProcessingMark(busy, progress)
    }
    // The dialog lives outside the canvas box. Copy writes the text to the clipboard and closes
    // it, and dismiss just clears it.
    copied?.let {
        AlertDialog(
            { copied = null },
            { TextButton({ clipboard.setText(AnnotatedString(it)); copied = null }) { Text("复制") } },
            dismissButton = { TextButton({ copied = null }) { Text("关闭") } },
            title = { Text("识别文字") },
            text = { SelectionContainer { Text(it) } }
        )
    }
}

/**
 * A small translucent black tag with white text, used for the before and after captions.
 */
@Composable
fun SmallLabel(text: String) {
    Surface(shape = RoundedCornerShape(5.dp), color = Color.Black.copy(alpha = 0.5f), contentColor = Color.White) {
        Text(text, Modifier.padding(horizontal = 7.dp, vertical = 4.dp), fontSize = 11.sp)
    }
}

/**
 * The path is appended to a fixed site address and parsed. If the result does not have the
 * expected scheme and host, require throws IllegalArgumentException before any intent is sent.
 */
fun openWebsite(context: Context, path: String) {
    val uri = Uri.parse("https://camera.example/$path")
    // Only pages on the app's own site may be opened
    require(uri.scheme == "https" && uri.host == "camera.example")
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}
