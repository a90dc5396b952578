/*
 * Exercises the camera page end to end. Every test first waits until the camera state reports
 * ready, then drives the preview and controls through Compose test tags. It checks three things:
 * the view model's camera state, the files the photo store holds for an entry, and the copy
 * written to the gallery. shoot is the shared route to a photo, and the tests compare pixels
 * channel by channel within small tolerances.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.click
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.pow
import standin.StandInCameras

class CameraTest : AppTest() {
    init {
        // JUnit builds a fresh instance for each test, so this registration runs before every test
        // method in the class.
        StandInCameras.register(AppSupport.app)
    }

    /**
     * Each test calls this before touching the camera; 30 seconds is only the upper bound of the
     * wait.
     */
    private fun ready() = await(30_000) { vm.camera.state.value.ready }

    private fun shoot(): PhotoEntry {
        rule.onNodeWithTag("拍照").performClick()
        // Waiting for busy to clear as well as for a non-empty list means callers read the entry
        // only after the capture work has finished.
        await(30_000) { vm.photos.value.isNotEmpty() && vm.ui.value.busy == null }
        // Each test shoots once here, so the first entry is the one just taken.
        return vm.photos.value.first()
    }

    @Test
    fun theShutterStoresAPhotoMadeFromTheCamerasFrame() {
        ready()
        // The registered back camera reports a zoom range of 1x to 8x.
        assertEquals(1f to 8f, vm.camera.state.value.minimum to vm.camera.state.value.maximum)
        val entry = shoot()
        waitForText("已保存照片")
        val photo = BitmapFactory.decodeFile(vm.store.file(entry.original).path)
        val frame = StandInCameras.frame(photo.width, photo.height)
        // Samples a point near the top-left corner and one near the bottom centre, comparing them
        // with the frame StandInCameras renders at the photo's own size.
        for ((x, y) in listOf(10 to 10, photo.width / 2 to photo.height - 10)) {
            // Red and blue must each lie within 8 of 255 levels of the frame's value.
            assertEquals(Color.red(frame.getPixel(x, y)).toFloat(), Color.red(photo.getPixel(x, y)).toFloat(), 8f)
            assertEquals(Color.blue(frame.getPixel(x, y)).toFloat(), Color.blue(photo.getPixel(x, y)).toFloat(), 8f)
        }
        val saved = Uri.parse(entry.savedUri)
        // The gallery copy must equal the current file byte for byte, so the shot reaches the
        // gallery without being re-encoded.
        assertTrue(AppSupport.gallery.file(saved).readBytes().contentEquals(vm.store.file(entry.current).readBytes()))
    }

    @Test
    fun withLiveOnAShortClipIsKeptWithThePhoto() {
        ready()
        rule.onNodeWithTag("开启Live").performClick()
        val entry = shoot()
        // With Live on, the shot carries a clip file that has at least one video track.
        val formats = tracks(vm.store.file(entry.live!!))
        assertTrue(formats.any { it.getString(android.media.MediaFormat.KEY_MIME)!!.startsWith("video/") })
        // For a fresh shot, the live clip is also recorded as the original clip.
        assertEquals(entry.live, entry.originalLive)
    }

    @Test
    fun theTimerCountsDownBeforeTheShot() {
        ready()
        rule.onNodeWithTag("定时").performClick()
        rule.onNodeWithTag("拍照").performClick()
        waitForText("3")
        for (second in listOf("2", "1")) {
            // The countdown runs on the test's main clock, so a second passes only when the test
            // advances it: 3, then 2, then 1, and still no photo.
            rule.mainClock.advanceTimeBy(1_000)
            waitForText(second)
        }
        assertTrue(vm.photos.value.isEmpty())
        rule.mainClock.advanceTimeBy(1_000)
        await(30_000) { vm.photos.value.isNotEmpty() }
    }

    @Test
    fun aLookChosenBySwipingRendersTheShot() {
        ready()
        // One left swipe on the preview selects the portrait look, and its title appears.
        rule.onNodeWithTag("相机预览").performTouchInput { swipeLeft() }
        await { shows(Look.canonPortrait.title) }
        // The labels are light on the black page.
        assertTrue(brightest(rule.onNodeWithText(Look.canonPortrait.brand)) > 200)
        // The thumbnails and the look preview show the stand-in's frame (sky at the centre) in each look.
        val sky = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, StandInCameras.frame(64, 64).getPixel(32, 32)) }
        // Renders the single sky pixel through the processor, which gives the colour a look should
        // give the middle of the frame.
        fun inLook(look: Look) = vm.processor.render(sky, Adjustments(look)).getPixel(0, 0)
        // True only when red, green and blue each differ by at most 8.
        fun near(expected: Int, actual: Int) = listOf(Color::red, Color::green, Color::blue).all { kotlin.math.abs(it(expected) - it(actual)) <= 8 }
        fun centre(image: Bitmap) = image.getPixel(image.width / 2, image.height / 2)
        await { rule.onAllNodesWithContentDescription(Look.nikonLandscape.label).fetchSemanticsNodes().isNotEmpty() }
        // The thumbnail is found in the unmerged tree by its content description, and its captured
        // image is compared at the centre.
        val thumbnail = onScreen(rule.onNodeWithContentDescription(Look.nikonLandscape.label, useUnmergedTree = true))
        assertTrue(near(inLook(Look.nikonLandscape), centre(thumbnail)))
        val shown = listOf(Look.nikonLandscape, Look.canonPortrait).map { look ->
            rule.onNodeWithTag("风格-${look.name}").performClick()
            // For each look, clicks its chip, then waits until the preview's centre matches that
            // look's rendering of the sky.
            await { vm.camera.state.value.preview?.let { near(inLook(look), centre(it)) } == true }
            centre(vm.camera.state.value.preview!!)
        }
        // The two looks must give visibly different previews, so the chip choice really changes
        // the rendering.
        assertTrue(shown[0] != shown[1])
        val entry = shoot()
        val original = PhotoStore.decode(vm.store.file(entry.original))
        val expected = vm.processor.render(original, Adjustments(Look.canonPortrait))
        val rendered = BitmapFactory.decodeFile(vm.store.file(entry.rendered!!).path)
        // The saved rendering's red at (10, 10) must lie within 6 of what the processor makes from
        // the stored original, and must exceed the original's red by more than 5.
        assertEquals(Color.red(expected.getPixel(10, 10)).toFloat(), Color.red(rendered.getPixel(10, 10)).toFloat(), 6f)
        assertTrue(Color.red(rendered.getPixel(10, 10)) > Color.red(original.getPixel(10, 10)) + 5)
        rule.onNodeWithTag("相机预览").performTouchInput { swipeRight() }
        await { !shows(Look.canonPortrait.title) }
        // Swiping right leaves the look and returns the camera to Look.original.
        assertEquals(Look.original, vm.camera.look)
    }

    @Test
    fun zoomExposureAndFocusReachTheCamera() {
        ready()
        // Reads the back camera's info straight from the CameraX provider, so the checks below see
        // what reached the camera, not only the view model.
        val camera = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(AppSupport.app).get().availableCameraInfos
            .first { it.lensFacing == androidx.camera.core.CameraSelector.LENS_FACING_BACK }
        // A pinch of small steps (×1.02 each) leaves 1x and snaps on reaching 2x.
        val preview = rule.onNodeWithTag("相机预览")
        var half = 40f
        preview.performTouchInput { down(0, center - Offset(half, 0f)); down(1, center + Offset(half, 0f)) }
        for (step in 1..34) {
            half *= 1.02f
            preview.performTouchInput { updatePointerTo(0, center - Offset(half, 0f)); updatePointerTo(1, center + Offset(half, 0f)); move() }
            rule.waitForIdle()
            // After 10 steps the fingers are 1.02^10 ≈ 1.219 times as far apart, and zoom must
            // equal that ratio within 0.01, so zoom follows the spread from 1x.
            if (step == 10) assertEquals(1.02f.pow(10), vm.camera.state.value.zoom, 0.01f)
        }
        preview.performTouchInput { up(0); up(1) }
        // After 34 steps the ratio is 1.02^34 ≈ 1.96. After release, both the state and CameraX
        // must read exactly 2.
        await { vm.camera.state.value.zoom == 2f && camera.zoomState.value?.zoomRatio == 2f }
        rule.onNodeWithTag("相机预览").performTouchInput { swipeUp() }
        // An upward swipe must raise exposure above zero, and the camera's compensation index must
        // match the state.
        await { vm.camera.state.value.exposure > 0 && camera.exposureState.exposureCompensationIndex == vm.camera.state.value.exposure }
        rule.onNodeWithTag("相机预览").performTouchInput { click(center) }
        // A tap at the centre must lock focus and draw the node tagged 对焦点.
        await { vm.camera.state.value.focusLocked }
        rule.onNodeWithTag("对焦点").assertExists()
    }
}
