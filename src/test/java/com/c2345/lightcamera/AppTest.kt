package com.c2345.lightcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.CamcorderProfileStandIn
import standin.AudioRecordStandIn
import standin.CaptureSessionStandIn
import standin.Egl14StandIn
import standin.EglExtStandIn
import standin.ImageReaderStandIn
import standin.MediaCodecStandIn
import standin.MediaExtractorStandIn
import standin.MediaMuxerStandIn
import standin.PreviewCopyStandIn
import standin.SurfaceViewStandIn
import standin.TextureViewStandIn

/** The app as a user meets it: MainActivity on a phone-sized screen, with the host's stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [
    CaptureSessionStandIn::class, CamcorderProfileStandIn::class, ImageReaderStandIn::class, SurfaceViewStandIn::class, MediaCodecStandIn::class,
    Egl14StandIn::class, EglExtStandIn::class, MediaMuxerStandIn::class, MediaExtractorStandIn::class, TextureViewStandIn::class, AudioRecordStandIn::class, PreviewCopyStandIn::class,
])
abstract class AppTest {
    init {
        AppSupport.prepareHost()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val vm: CameraViewModel get() = ViewModelProvider(rule.activity)[CameraViewModel::class.java]

    @After
    fun stopCamera() = AppSupport.shutdownCamera()

    /** A JPEG made here: a bright disc on a dark ground, or what [draw] paints. */
    fun photo(name: String = "photo", width: Int = 640, height: Int = 480, draw: (Canvas) -> Unit = ::subject): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return File(AppSupport.app.cacheDir, "$name.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    fun subject(canvas: Canvas) {
        canvas.drawColor(Color.rgb(20, 24, 30))
        canvas.drawCircle(canvas.width * 0.5f, canvas.height * 0.5f, canvas.height * 0.3f, Paint().apply { color = Color.rgb(240, 200, 150) })
    }

    /** Imports a file through the app's store and opens it on the photo page. */
    fun imported(file: File = photo()): PhotoEntry {
        val entry = runBlocking { vm.store.import(Uri.fromFile(file)) }
        rule.runOnUiThread { vm.open(entry) }
        rule.waitForIdle()
        return entry
    }

    /** Runs an action of the photo page's 智能 menu. */
    fun smart(action: String) {
        rule.onNodeWithTag("智能").performClick()
        rule.onNodeWithText(action).performClick()
    }

    /** The track formats of a media file, as the app's extractor reads them. */
    fun tracks(file: File): List<MediaFormat> = MediaExtractor().run {
        try { setDataSource(file.path); (0 until trackCount).map(::getTrackFormat) } finally { release() }
    }

    /** What a node shows on screen: the window drawn, cut to the node's bounds. */
    fun onScreen(node: SemanticsNodeInteraction): Bitmap {
        val bounds = node.fetchSemanticsNode().boundsInWindow
        lateinit var window: Bitmap
        rule.runOnUiThread { window = AppSupport.window(rule.activity) }
        return Bitmap.createBitmap(window, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
    }

    /** The brightest luma among the pixels that a node shows on screen. */
    fun brightest(node: SemanticsNodeInteraction): Int = onScreen(node).let { image ->
        IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
            .maxOf { (Color.red(it) * 299 + Color.green(it) * 587 + Color.blue(it) * 114) / 1000 }
    }

    fun current(entry: PhotoEntry) = vm.photos.value.first { it.id == entry.id }

    /** Lets the main looper and the app's work run until [condition] holds. */
    fun await(timeout: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            // The camera's callbacks and timeouts follow the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeout ms; screen: ${AppSupport.texts(rule)}" }
            Thread.sleep(20)
        }
    }

    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, timeout: Long = 20_000) = await(timeout) { shows(text) }

    fun waitIdleWork(timeout: Long = 30_000) = await(timeout) { vm.ui.value.busy == null }
}
