package com.c2345.lightcamera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import standin.GalleryProvider
import standin.StandInMedia

/** What the host does for the app here: grants its permissions and registers the stand-ins. */
object AppSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    lateinit var gallery: GalleryProvider

    fun prepareHost() {
        // On a device one Application lives as long as the process; here each test has its own, so
        // the view-model factory's cached Application is dropped.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        gallery = Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
        StandInMedia.register()
        // The device's storage: Robolectric reports no free space unless told.
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 500_000, 500_000)
    }

    /** Runs the main looper in small real-time steps, as CameraX's callbacks and timeouts need. */
    fun pump(millis: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    fun shutdownCamera() {
        runCatching { ProcessCameraProvider.shutdown() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The activity's window, drawn into a bitmap. */
    fun window(activity: Activity): Bitmap {
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Draws the activity's window into a PNG. */
    fun screenshot(activity: Activity, file: File) {
        file.parentFile?.mkdirs()
        file.outputStream().use { window(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun texts(rule: ComposeTestRule): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
}
