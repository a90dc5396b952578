/*
 * Drives the app's photo tools end to end through the Compose UI, then checks their pixels and
 * stored files. Each test imports a photo and starts a tool by its test tag or through smart. It
 * waits on vm.ui state for the editor page and a finished render, saves through saveEdit and
 * decodes what the store wrote. Results are compared at fixed points against the unedited base,
 * and a tool that fails or is stopped must leave the entry's rendered null. Only the last test
 * skips the UI: it gives PhotoIntelligence a context whose assets hold a changed model.
 */
package com.c2345.lightcamera

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ToolsTest : AppTest() {
    /**
     * Clicks save only once the editor has stopped rendering. It then waits for the photo page and
     * a rendered file, and returns the entry as read after the save, since the one passed in
     * predates it.
     */
    private fun saveEdit(entry: PhotoEntry): PhotoEntry {
        await { vm.ui.value.page == Page.EDITOR && !vm.ui.value.rendering }
        rule.onNodeWithTag("保存修改").performClick()
        await { vm.ui.value.page == Page.PHOTO && current(entry).rendered != null }
        return current(entry)
    }

    /**
     * Counts every row of the external images table with no filter; a null cursor fails the test
     * through !!.
     */
    private fun galleryRows() = AppSupport.app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }

    @Test
    fun theStyleEditorRendersLooksAndSlidersAndSavesANewVersion() {
        val entry = imported()
        rule.onNodeWithTag("风格").performClick()
        await { vm.ui.value.page == Page.EDITOR }
        // Every look has its thumbnail rendered from the photo.
        await { rule.onAllNodesWithContentDescription(Look.original.label).fetchSemanticsNodes().isNotEmpty() }
        // A look's tag is its enum name after the "风格-" prefix.
        rule.onNodeWithTag("风格-${Look.canonPortrait.name}").performClick()
        await { vm.ui.value.recipe.look == Look.canonPortrait && !vm.ui.value.rendering }
        val base = vm.ui.value.base!!
        val tinted = vm.ui.value.result!!
        // With the portrait look applied, red at the centre of the 640 × 480 photo must rise above
        // the base.
        assertTrue(Color.red(tinted.getPixel(320, 240)) > Color.red(base.getPixel(320, 240)))
        rule.onNodeWithText("曝光").performClick()
        // onNode needs exactly one match, so once 曝光 is chosen only one node may offer
        // SetProgress; it is set to 1.5, which recipe.exposure must then equal.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        await { vm.ui.value.recipe.exposure == 1.5f && !vm.ui.value.rendering }
        // Exposure is checked against the tinted result, so it must add to the look rather than
        // replace it.
        assertTrue(Color.green(vm.ui.value.result!!.getPixel(5, 5)) > Color.green(tinted.getPixel(5, 5)))
        rule.onNodeWithTag("对比").performClick()
        await { vm.ui.value.compare }
        val saved = saveEdit(entry)
        waitForText("已另存，原片保留")
        assertTrue(vm.ui.value.compare)
        assertTrue(vm.store.file(saved.original).isFile)
        val rendered = BitmapFactory.decodeFile(vm.store.file(saved.rendered!!).path)
        assertEquals(640, rendered.width)
        // The stored file keeps the 640 width, and its green must beat the base by more than 10,
        // not merely differ.
        assertTrue(Color.green(rendered.getPixel(5, 5)) > Color.green(base.getPixel(5, 5)) + 10)
        // The page opens in compare mode with its handle; auto-save put the result in the gallery.
        waitForText("‹ ›")
        rule.onNodeWithText("原图").assertExists()
        // 对比 turns the split off and on again on the photo page.
        for (on in listOf(false, true)) {
            rule.onNodeWithTag("对比").performClick()
            await { vm.ui.value.compare == on && shows("原图") == on }
            assertEquals(Page.PHOTO, vm.ui.value.page)
        }
        // The saved result must be the only image row in the gallery.
        assertEquals(1, galleryRows())
    }

    @Test
    fun enhanceShowsOriginalAndResultAndSavesTheResult() {
        // On a uniform grey of 60 any red other than 60 at (10,10) shows the enhance ran.
        val entry = imported(photo { it.drawColor(Color.rgb(60, 60, 60)) })
        rule.onNodeWithTag("增强").performClick()
        await { vm.ui.value.page == Page.EDITOR }
        assertEquals("自然增强", vm.ui.value.editTitle)
        assertTrue(vm.ui.value.compare)
        waitForText("处理后")
        val saved = saveEdit(entry)
        val rendered = BitmapFactory.decodeFile(vm.store.file(saved.rendered!!).path)
        assertNotEquals(Color.red(rendered.getPixel(10, 10)), 60)
    }

    @Test
    fun aRunningToolShowsItsNameAndIsStoppedByCancelOrBack() {
        // At 4000 × 3000 the tool runs long enough for the stop to land while it works.
        val entry = imported(photo(width = 4000, height = 3000))
        // The tool takes most of a second here; a stopped one opens no editor later.
        fun stopped(stop: () -> Unit) {
            rule.onNodeWithTag("增强").performClick()
            rule.onNodeWithText("自然增强", substring = true).assertExists()
            stop()
            await { vm.ui.value.busy == null }
            // Sleeping past the tool's run time gives a run that was not really stopped the chance
            // to open the editor, which the page check then catches.
            Thread.sleep(1_500)
            await { true }
            assertEquals(Page.PHOTO, vm.ui.value.page)
        }
        stopped { rule.onNodeWithText("取消处理").performClick() }
        // The second stop is a back press, sent through the dispatcher on the UI thread.
        stopped { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        // Neither stopped run may leave a render on the entry.
        assertNull(current(entry).rendered)
    }

    @Test
    fun theSubjectIsCutOutByTheModelIntoATransparentPng() {
        val entry = imported()
        smart("提取主体")
        await { vm.ui.value.page == Page.EDITOR }
        assertTrue(vm.ui.value.transparent)
        val saved = saveEdit(entry)
        assertTrue(saved.rendered!!.endsWith(".png"))
        val cut = BitmapFactory.decodeFile(vm.store.file(saved.rendered!!).path)
        // The corner at (10,10) must be fully transparent and the centre fully opaque.
        assertEquals(0, Color.alpha(cut.getPixel(10, 10)))
        assertEquals(255, Color.alpha(cut.getPixel(320, 240)))
        // Later edits, in the style editor or by a tool, keep the cut-out transparent.
        var last = saved
        // Each pass saves from the previous entry, so the style editor and then the enhance tool
        // work on the cut-out; each gives a new file whose corner stays clear.
        for (edit in listOf("风格", "增强")) {
            rule.onNodeWithTag(edit).performClick()
            await { vm.ui.value.page == Page.EDITOR }
            val again = saveEdit(last)
            assertNotEquals(last.rendered, again.rendered)
            assertEquals(0, Color.alpha(BitmapFactory.decodeFile(vm.store.file(again.rendered!!).path).getPixel(10, 10)))
            last = again
        }
    }

    @Test
    fun autoComposeCropsAroundTheSubjectTheModelFinds() {
        // A dark 900 × 400 frame with a white disc centred at x 760, spanning x 670 to 850.
        imported(photo(width = 900, height = 400) { canvas ->
            canvas.drawColor(Color.rgb(15, 15, 20))
            canvas.drawCircle(760f, 200f, 90f, android.graphics.Paint().apply { color = Color.WHITE })
        })
        smart("自动构图")
        await { vm.ui.value.page == Page.EDITOR }
        val result = vm.ui.value.result!!
        // The crop keeps the full 400 height at 600 wide. Pushed to the right edge it covers x 300
        // to 900, so the disc centre at 760 lands at 460.
        assertEquals(600 to 400, result.width to result.height)
        // The crop follows the subject to the right edge.
        assertEquals(Color.WHITE, result.getPixel(460, 200))
    }

    @Test
    fun denoiseSmoothsTheNoise() {
        // The fixed seed gives the same noise on every run: each pixel is a grey from 90 to 119.
        val random = java.util.Random(7)
        imported(photo { canvas -> canvas.drawBitmap(android.graphics.Bitmap.createBitmap(IntArray(640 * 480) { random.nextInt(30).let { v -> Color.rgb(90 + v, 90 + v, 90 + v) } }, 640, 480, android.graphics.Bitmap.Config.ARGB_8888), 0f, 0f, null) })
        smart("自然降噪")
        await { vm.ui.value.page == Page.EDITOR }
        assertEquals("自然降噪", vm.ui.value.editTitle)
        val base = vm.ui.value.base!!
        val result = vm.ui.value.result!!
        // Population variance of red along row 100 for x 100 to 199; the result must keep under
        // 80% of the base's.
        fun variance(b: android.graphics.Bitmap) = (100 until 200).map { Color.red(b.getPixel(it, 100)).toDouble() }.let { v -> v.sumOf { (it - v.average()) * (it - v.average()) } / v.size }
        assertTrue(variance(result) < variance(base) * 0.8)
    }

    @Test
    fun aToolThatCannotWorkSaysWhyAndStoresNothing() {
        val entry = imported()
        // The default photo has no face, so the portrait tool must refuse with its message, stay
        // on PHOTO and store nothing.
        smart("人像精调")
        waitForText("没有识别到清晰人脸，请换一张照片")
        assertEquals(Page.PHOTO, vm.ui.value.page)
        assertNull(current(entry).rendered)
        // A flat grey photo gives subject extraction nothing to separate, and it has its own
        // message.
        imported(photo("flat") { it.drawColor(Color.GRAY) }).also { flat ->
            smart("提取主体")
            waitForText("这张照片暂时无法分析出层次")
            assertNull(current(flat).rendered)
        }
    }

    @Test
    fun analysisShowsTheReportDialog() {
        imported()
        smart("分析照片")
        waitForText("识别到 0 张人脸")
        // The report states the photo's size, 640 × 480 for the default import.
        rule.onNodeWithText("640 × 480", substring = true).assertExists()
        rule.onNodeWithText("关闭").performClick()
        await { vm.ui.value.report == null && !shows("识别到") }
    }

    @Test
    fun aTamperedModelIsRefused() {
        val apk = File(AppSupport.app.cacheDir, "tampered.apk")
        // Copies both model assets under assets/models, the manifest as it is and the model with
        // its last byte raised by one, wrapping within the byte range.
        java.util.zip.ZipOutputStream(apk.outputStream()).use { zip ->
            for (name in listOf("manifest.json", "u2netp.onnx")) {
                zip.putNextEntry(java.util.zip.ZipEntry("assets/models/$name"))
                val bytes = AppSupport.app.assets.open("models/$name").use { it.readBytes() }
                if (name.endsWith(".onnx")) bytes[bytes.size - 1] = (bytes.last() + 1).toByte()
                zip.write(bytes)
            }
        }
        // A fresh AssetManager reads only that archive through the hidden addAssetPath, and the
        // wrapper hands it to PhotoIntelligence in place of the app's assets.
        val assets = android.content.res.AssetManager::class.java.getDeclaredConstructor().newInstance()
        android.content.res.AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val context = object : android.content.ContextWrapper(AppSupport.app) {
            override fun getAssets() = assets
        }
        val failure = runCatching { kotlinx.coroutines.runBlocking { PhotoIntelligence(context).foreground(photo().let { BitmapFactory.decodeFile(it.path) }) } }.exceptionOrNull()
        // The refusal must be an IllegalStateException with a message, and nothing may be left in
        // filesDir/models; list() is null if the folder is absent, which fails through !!.
        assertTrue(failure is IllegalStateException && !failure.message.isNullOrBlank())
        assertTrue(File(AppSupport.app.filesDir, "models").list()!!.isEmpty())
    }
}
