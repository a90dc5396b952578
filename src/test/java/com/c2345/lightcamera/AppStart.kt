/*
 * Smoke test of the app's first screen under Robolectric with the camera and media shadows listed
 * in Config. The init block prepares the host and registers cameras before the compose rule
 * launches MainActivity. The test pumps the main looper until the view model's camera reports
 * ready, then writes a screenshot and prints the texts on screen. CameraX's provider is shut down
 * after the test.
 */
package com.c2345.lightcamera

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.AudioRecordStandIn
import standin.CamcorderProfileStandIn
import standin.CaptureSessionStandIn
import standin.Egl14StandIn
import standin.EglExtStandIn
import standin.ImageReaderStandIn
import standin.MediaCodecStandIn
import standin.MediaExtractorStandIn
import standin.MediaMuxerStandIn
import standin.PreviewCopyStandIn
import standin.StandInCameras
import standin.SurfaceViewStandIn
import standin.TextureViewStandIn

/**
 * The app's start on its host here: Robolectric runs MainActivity with the stand-ins registered,
 * lets the first screen compose, saves a screenshot to target/start.png and prints the texts on
 * screen. Run it with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [
    CaptureSessionStandIn::class, CamcorderProfileStandIn::class, ImageReaderStandIn::class, SurfaceViewStandIn::class, MediaCodecStandIn::class,
    Egl14StandIn::class, EglExtStandIn::class, MediaMuxerStandIn::class, MediaExtractorStandIn::class, TextureViewStandIn::class, AudioRecordStandIn::class, PreviewCopyStandIn::class,
])
class AppStart {
    /**
     * Kotlin runs initialisers in declaration order, so this block runs before the rule property
     * is created and the activity starts on a prepared host.
     */
    init {
        AppSupport.prepareHost()
        StandInCameras.register(AppSupport.app)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = AppSupport.shutdownCamera()

    @Test
    fun start() {
        // pump stops when ready holds or after five seconds, whichever comes first. It does not
        // fail on timeout, so the screenshot is taken even if the camera never gets ready.
        AppSupport.pump(5_000) { rule.activity.let { ViewModelProvider(it)[CameraViewModel::class.java] }.camera.state.value.ready }
        rule.waitForIdle()
        // The window is drawn on the UI thread, where its views may be touched.
        rule.runOnUiThread { AppSupport.screenshot(rule.activity, File("target/start.png")) }
        println("Screen texts: " + AppSupport.texts(rule).joinToString(" | "))
    }
}
