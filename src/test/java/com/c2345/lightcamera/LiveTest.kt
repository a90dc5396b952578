/*
 * Covers live clips on a photo. It composes a parallax motion with chosen sounds, keeps or remixes
 * a source clip's sound, plays the clip while the photo is held, cancels a composition and imports
 * motion-photo JPEGs. Source clips come from the clip.mp4 test resource, which motionPhoto appends
 * to a JPEG through MotionPhoto.write. compose presses the compose button and waits up to 60
 * seconds for the photo page with no busy work. The results are checked in three ways:
 * MediaExtractor track formats, tone amplitudes measured from the raw audio track, and the set of
 * mp4 files left in the store directory.
 */
package com.c2345.lightcamera

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveTest : AppTest() {
    /**
     * Loaded from the test classpath. motionPhoto writes it, or a truncated copy, into one fixed
     * cache file, so each call replaces the last.
     */
    private val clip = File(javaClass.getResource("/clip.mp4")!!.toURI())

    /** A motion-photo JPEG: the photo with the clip appended, as MotionPhoto writes it. */
    private fun motionPhoto(video: File) = File(AppSupport.app.cacheDir, "motion.jpg").also { MotionPhoto.write(photo(), video, it) }

    /**
     * File names only; the tests use it to prove that temporaries were removed.
     */
    private fun mp4Files() = vm.store.directory.list()!!.filter { it.endsWith(".mp4") }.toSet()

    private fun compose() {
        rule.onNodeWithText("合成").performClick()
        await(60_000) { vm.ui.value.page == Page.PHOTO && vm.ui.value.busy == null }
    }

    @Test
    fun aDepthMotionWithTwoSoundsBecomesThePhotosClip() {
        val entry = imported()
        rule.onNodeWithTag("Live").performClick()
        waitForText("空间视差")
        // Fires OnClick directly on the node that carries the sound's text and a click action.
        fun chip(sound: String) = rule.onNode(hasText(sound) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        listOf("马路上", "雨天", "夏日", "风声").forEach(::chip)
        // Four picks show 3 / 3: the selection holds at most three, and the fourth pick (风声) is
        // not taken.
        waitForText("3 / 3")
        chip("夏日")
        waitForText("2 / 3")
        // The compose button's label must be light, with its brightest channel above 200.
        assertTrue(brightest(rule.onNodeWithText("合成")) > 200)
        compose()
        waitForText("Live 已生成，按住照片播放")
        val live = vm.store.file(current(entry).live!!)
        val formats = tracks(live)
        assertEquals(listOf("video/avc", "audio/raw"), formats.map { it.getString(MediaFormat.KEY_MIME) })
        // The video track lasts LiveVideo.DURATION_US, within 0.1 second.
        assertEquals(LiveVideo.DURATION_US.toDouble(), formats[0].getLong(MediaFormat.KEY_DURATION).toDouble(), 100_000.0)
        // Only the finished clip's mp4 remains in the store directory.
        assertEquals(setOf(live.name), mp4Files())
        waitForText("LIVE · 按住播放")
        // Both tones (street 235 Hz, rain 290 Hz, each 1/8 of full scale) run through the clip at the level 0.65,
        // in every tenth of a second between the fades; the dropped sounds (summer 345 Hz, wind 400 Hz) are absent.
        val mix = pcm(live)
        // Windows start at 7,200 samples (0.15 s at 48 kHz), step by 4,800 (0.1 s) and stop 12,000
        // samples (0.25 s) before the end. For the level 0.65 the expected amplitude is 0.65 / 8 =
        // 0.08125, accepted from 0.0569 to 0.1156. For level 0 the accepted range is 0 to 0.01.
        for (start in 7_200 until mix.size - 12_000 step 4_800) for ((hz, level) in listOf(235 to 0.65, 290 to 0.65, 345 to 0.0, 400 to 0.0)) {
            val amplitude = amplitude(mix, start, hz)
            assertTrue("$hz Hz at $start: $amplitude", amplitude in level / 8 * 0.7..level / 8 * 1.3 + 0.01)
        }
    }

    /** The 16-bit samples of a clip's raw audio track, scaled to ±1. */
    private fun pcm(file: File): FloatArray = MediaExtractor().run {
        // Track 1 is the raw audio track, the second in the asserted order of video then audio.
        setDataSource(file.path); selectTrack(1)
        val buffer = ByteBuffer.allocate(1 shl 20).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        val samples = ArrayList<Float>()
        // Each little-endian 16-bit sample is divided by 32,768, giving a value in [−1, 1).
        while (readSampleData(buffer, 0) >= 0) { while (buffer.remaining() >= 2) samples += buffer.short / 32_768f; buffer.clear(); advance() }
        release(); samples.toFloatArray()
    }

    /** The amplitude of a tone in a tenth of a second at 48 kHz, through a Hann window. */
    private fun amplitude(pcm: FloatArray, start: Int, hz: Int): Double {
        // Correlates 4,800 Hann-weighted samples with a cosine and a sine at hz, one DFT bin over
        // 0.1 second. A sine of amplitude A gives hypot ≈ A/2 × weight, so 2·hypot/weight returns
        // A. The caller must leave 4,800 samples after start.
        var re = 0.0; var im = 0.0; var weight = 0.0
        for (i in 0 until 4_800) {
            val w = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / 4_800); val angle = 2 * Math.PI * hz * i / 48_000
            re += pcm[start + i] * w * Math.cos(angle); im += pcm[start + i] * w * Math.sin(angle); weight += w
        }
        return 2 * Math.hypot(re, im) / weight
    }

    @Test
    fun theSourceClipKeepsItsSoundOrIsRemixedWithout() {
        val entry = imported(motionPhoto(clip))
        rule.onNodeWithTag("Live").performClick()
        waitForText("保留片段原声")
        compose()
        // With the original sound kept and no layer chosen, the composed clip is the source clip
        // byte for byte.
        assertArrayEquals(clip.readBytes(), vm.store.file(current(entry).live!!).readBytes())
        rule.onNodeWithTag("Live").performClick()
        waitForText("保留片段原声")
        // The only switch on the sheet turns keeping the original sound off.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        compose()
        val remixed = vm.store.file(current(entry).live!!)
        val formats = tracks(remixed)
        assertEquals(listOf("video/avc", "audio/raw"), formats.map { it.getString(MediaFormat.KEY_MIME) })
        // Without the original sound and with no layer, the mixed track is silence.
        assertTrue(pcm(remixed).all { it == 0f })
    }

    @Test
    fun holdingThePhotoPlaysItsClip() {
        imported(motionPhoto(clip))
        waitForText("LIVE · 按住播放")
        rule.onNodeWithTag("照片画布").performTouchInput { down(center) }
        // Holding for one second of the main clock starts playback.
        rule.mainClock.advanceTimeBy(1_000)
        waitForText("LIVE · 播放中")
        rule.onNodeWithTag("照片画布").performTouchInput { up() }
        waitForText("LIVE · 按住播放")
        rule.onNodeWithTag("静音").performClick()
        // The mute button swaps to the node tagged 开启声音.
        await { rule.onAllNodesWithTag("开启声音").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun cancellingLeavesNoTemporaryFile() {
        val entry = imported()
        rule.onNodeWithTag("Live").performClick()
        waitForText("空间视差")
        rule.onNode(hasText("雨天") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("合成").performSemanticsAction(SemanticsActions.OnClick)
        // Cancel is pressed right after compose starts, while the work is still busy.
        rule.onNode(hasText("取消") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        await { vm.ui.value.busy == null }
        assertEquals(null, current(entry).live)
        assertTrue(mp4Files().isEmpty())
        // Neither an attached clip, an mp4 in the store, nor a mix- file in the audio cache may
        // remain.
        assertTrue(File(AppSupport.app.cacheDir, "audio").list().orEmpty().none { it.startsWith("mix-") })
    }

    @Test
    fun aMotionPhotoImportsWithItsClipAndABrokenOneIsRefused() {
        // Calls the store's import directly, without the picker.
        val entry = runBlocking { vm.store.import(Uri.fromFile(motionPhoto(clip))) }
        assertArrayEquals(clip.readBytes(), vm.store.file(entry.live!!).readBytes())
        assertEquals(entry.live, entry.originalLive)
        // The clip cut to its first 200 bytes, appended into a motion photo that import must
        // refuse.
        val broken = File(AppSupport.app.cacheDir, "broken.mp4").apply { writeBytes(clip.readBytes().copyOf(200)) }
        val failure = runCatching { runBlocking { vm.store.import(Uri.fromFile(motionPhoto(broken))) } }.exceptionOrNull()
        // The refusal must carry a non-blank message.
        assertTrue(failure != null && !failure.message.isNullOrBlank())
        assertEquals(1, vm.photos.value.size)
        // The failed import adds no photo and leaves only the first photo's clip on disk.
        assertEquals(setOf(entry.live), mp4Files())
    }
}
