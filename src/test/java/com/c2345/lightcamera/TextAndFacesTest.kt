/*
 * Covers text recognition and face-driven tools on imported photos. One photo is drawn at 900 ×
 * 500 with two lines of text: recognition must return one region per line, and a tap on a region
 * must open it for copying. A plain photo must report that no text was found. A portrait photo
 * must yield one face for the analysis, and the portrait tool must lift the face while leaving the
 * far corner untouched.
 */
package com.c2345.lightcamera

import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.width
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TextAndFacesTest : AppTest() {
    private val lines = listOf("轻相机识别文字", "Light Camera 2026")
    private val astronaut = File("/usr/lib/python3/dist-packages/skimage/data/astronaut.png")

    @Test
    fun selectTextBoxesEachLineAndCopiesIt() {
        val font = Typeface.createFromFile("/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc")
        imported(photo(width = 900, height = 500) { canvas ->
            canvas.drawColor(Color.WHITE)
            val paint = Paint().apply { color = Color.BLACK; typeface = font; textSize = 64f; isAntiAlias = true }
            // Black text on white, at x 60 and baselines 170 and 320, 64 pixels high.
            lines.forEachIndexed { i, line -> canvas.drawText(line, 60f, 170f + i * 150f, paint) }
        })
        rule.onNodeWithTag("选字").performClick()
        // An error also ends the wait, and the assertion below then fails at once.
        await(60_000) { vm.ui.value.textRegions.isNotEmpty() || vm.ui.value.error != null }
        val regions = vm.ui.value.textRegions
        // One region per line, top to bottom, each with its exact text.
        assertEquals(lines, regions.map { it.text })
        // Tap the second box where the canvas draws it.
        val canvas = rule.onNodeWithTag("照片画布").getUnclippedBoundsInRoot()
        val density = rule.density.density
        val (w, h) = canvas.width.value * density to canvas.height.value * density
        // The image is fitted and centred in the canvas. For a 1,080 × 1,200-pixel canvas, factor
        // = min(1.2, 2.4) = 1.2, the image spans 1,080 × 600, and the vertical offset is (1,200 −
        // 600) / 2 = 300.
        val factor = minOf(w / 900f, h / 500f)
        val box = regions[1].box
        rule.onNodeWithTag("照片画布").performTouchInput {
            // Maps the box centre, in image pixels, through that scale and offset into canvas
            // pixels.
            click(Offset((w - 900 * factor) / 2 + box.exactCenterX() * factor, (h - 500 * factor) / 2 + box.exactCenterY() * factor))
        }
        waitForText("识别文字")
        rule.onNodeWithText("复制").performClick()
        val clipboard = AppSupport.app.getSystemService(ClipboardManager::class.java)
        // Copying puts exactly the second line on the clipboard.
        assertEquals(lines[1], clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        rule.onNodeWithTag("选字").performClick()
        // Pressing 选字 again clears the regions.
        await { vm.ui.value.textRegions.isEmpty() }
    }

    @Test
    fun aPhotoWithNoTextSaysSo() {
        imported()
        rule.onNodeWithTag("选字").performClick()
        // Recognition may take up to 60 seconds before the no-text message shows.
        waitForText("没有识别到清晰文字", 60_000)
    }

    @Test
    fun facesFeedTheAnalysisAndThePortraitTool() {
        val entry = imported(astronaut)
        smart("分析照片")
        // The analysis must find exactly one face.
        waitForText("识别到 1 张人脸", 60_000)
        rule.onNodeWithText("关闭").performClick()
        smart("人像精调")
        await(60_000) { vm.ui.value.page == Page.EDITOR }
        assertEquals("人像精调", vm.ui.value.editTitle)
        val base = vm.ui.value.base!!
        val result = vm.ui.value.result!!
        // The face (around 225, 115) is lifted; the far corner is not.
        assertTrue(Color.green(result.getPixel(225, 115)) > Color.green(base.getPixel(225, 115)))
        // The far corner must stay exactly the same pixel.
        assertEquals(base.getPixel(500, 500), result.getPixel(500, 500))
        rule.onNodeWithTag("保存修改").performClick()
        // Saving the portrait edit gives the entry a rendered file.
        await { current(entry).rendered != null }
    }
}
