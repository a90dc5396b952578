/*
 * Drives the photo library and the photo page through the Compose rule. It covers import,
 * favourites, saving to the gallery, sharing, details, deleting, the error dialog and the viewer's
 * zoom gestures. Robolectric's activity shadow captures started activities and answers the system
 * picker through pick. The tests then check vm.photos, the UI page and selection, the store's
 * files and the gallery rows. pick only works after an action that started an activity for a
 * result, because it consumes the next such request.
 */
package com.c2345.lightcamera

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.pinch
import androidx.compose.ui.unit.width
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LibraryTest : AppTest() {
    /**
     * Takes the next activity started for a result and answers it with the given code. A null uri
     * sends no data intent, as a cancelled picker does. It then waits for the UI and idle work so
     * the import has finished before any assertion.
     */
    private fun pick(result: Int, uri: Uri?) {
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, result, uri?.let { Intent().setData(it) })
        rule.waitForIdle()
        waitIdleWork()
    }

    /**
     * Opens the overflow menu tagged 更多 and picks an item by its visible text.
     */
    private fun menu(item: String) {
        rule.onNodeWithTag("更多").performClick()
        rule.onNodeWithText(item).performClick()
        rule.waitForIdle()
    }

    @Test
    fun importFromThePickerOpensThePhoto() {
        rule.onNodeWithTag("照片").performClick()
        waitForText("从一张照片开始")
        rule.onNodeWithText("导入图片").performClick()
        pick(Activity.RESULT_OK, Uri.fromFile(photo()))
        await { vm.ui.value.page == Page.PHOTO }
        val entry = vm.photos.value.single()
        assertEquals(entry.id, vm.ui.value.selected)
        // The stored original equals the picked file byte for byte, so import copies rather than
        // re-encodes.
        assertArrayEquals(photo().readBytes(), vm.store.file(entry.original).readBytes())
        rule.onNodeWithContentDescription("当前照片").assertExists()
    }

    @Test
    fun withNoCameraThePageSaysWhyAndOffersRetryAndThePicker() {
        // This class registers no cameras, so the camera page shows its no-camera message, and
        // retry leaves the message in place.
        waitForText("没有找到可用的相机")
        rule.onNodeWithText("重试").performClick()
        waitForText("没有找到可用的相机")
        rule.onNodeWithText("从相册选择照片").performClick()
        pick(Activity.RESULT_OK, Uri.fromFile(photo()))
        await { vm.ui.value.page == Page.PHOTO && vm.photos.value.size == 1 }
    }

    @Test
    fun aCancelledPickOrAFileThatIsNoImageImportsNothing() {
        rule.onNodeWithTag("照片").performClick()
        waitForText("从一张照片开始")
        rule.onNodeWithTag("导入照片").performClick()
        // A cancelled pick carries no data and must import nothing.
        pick(Activity.RESULT_CANCELED, null)
        rule.onNodeWithTag("导入照片").performClick()
        // The second pick is a file named .jpg that holds plain text.
        pick(Activity.RESULT_OK, Uri.fromFile(File(AppSupport.app.cacheDir, "note.jpg").apply { writeText("no image") }))
        waitForText("出错了")
        assertTrue(vm.photos.value.isEmpty())
        // The failed import leaves no JPEG behind in the store directory, and the page stays on
        // the library.
        assertTrue(vm.store.directory.list()!!.none { it.endsWith(".jpg") })
        assertEquals(Page.PHOTOS, vm.ui.value.page)
    }

    @Test
    fun theLibraryShowsNewestFirstFavouritesAndOpensAPhoto() {
        val older = imported(photo("older"))
        // The newer photo is filled blue, so its tile differs from the older one.
        val newer = imported(photo("newer") { it.drawColor(android.graphics.Color.BLUE) })
        rule.runOnUiThread { vm.navigate(Page.PHOTOS) }
        waitForText("全部")
        await { rule.onAllNodesWithContentDescription(older.current).fetchSemanticsNodes().isNotEmpty() }
        val first = rule.onNodeWithContentDescription(newer.current).getUnclippedBoundsInRoot()
        val second = rule.onNodeWithContentDescription(older.current).getUnclippedBoundsInRoot()
        // Newest first: the newer tile sits left of the older one.
        assertTrue(first.left < second.left)
        // A long press marks the older photo as a favourite.
        rule.onNodeWithContentDescription(older.current).performTouchInput { longClick() }
        waitForText("已收藏")
        assertTrue(current(older).favorite)
        rule.onNodeWithText("收藏").performClick()
        rule.waitForIdle()
        // The favourites filter hides the newer, unmarked photo.
        rule.onAllNodesWithContentDescription(newer.current).assertCountEquals(0)
        rule.onNodeWithContentDescription(older.current).performClick()
        rule.waitForIdle()
        assertEquals(Page.PHOTO to older.id, vm.ui.value.page to vm.ui.value.selected)
        // The filter chip belongs to the library only and is gone on the photo page.
        rule.onNodeWithText("收藏").assertDoesNotExist()
    }

    @Test
    fun withNoFavouritesTheFilterSaysSoAndBackLeavesTheLibrary() {
        imported()
        rule.runOnUiThread { vm.navigate(Page.PHOTOS) }
        waitForText("全部")
        rule.onNodeWithText("收藏").performClick()
        // With an empty favourites filter, the page shows its empty message instead of the import
        // button.
        waitForText("还没有收藏的照片")
        rule.onNodeWithText("导入图片").assertDoesNotExist()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        // Back from the library returns to the camera page.
        assertEquals(Page.CAMERA, vm.ui.value.page)
    }

    @Test
    fun saveToTheGalleryKeepsTheBytesAndReusesTheRow() {
        val entry = imported()
        menu("保存到相册")
        waitForText("已保存到系统相册")
        val uri = Uri.parse(current(entry).savedUri)
        assertArrayEquals(vm.store.file(entry.current).readBytes(), AppSupport.gallery.file(uri).readBytes())
        AppSupport.app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.MIME_TYPE), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // IS_PENDING of 0 means the row is published, not still being written.
            assertEquals(0, it.getInt(0))
            assertEquals("image/jpeg", it.getString(1))
        }
        // Saving the same entry again returns the same uri, so no second gallery row is created.
        assertEquals(uri, runBlocking { vm.store.saveToGallery(current(entry)) })
    }

    @Test
    fun aBitmapOfAnotherTypeIsImportedAndSavedAsJpeg() {
        val resolver = AppSupport.app.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.MIME_TYPE, "image/bmp") })!!
        // A 4 × 2, 24-bit BMP: file header, info header, then two rows of grey pixels.
        val bmp = ByteBuffer.allocate(78).order(ByteOrder.LITTLE_ENDIAN).put("BM".toByteArray()).putInt(78).putInt(0).putInt(54)
            .putInt(40).putInt(4).putInt(2).putShort(1).putShort(24).putInt(0).putInt(24).putLong(0).putLong(0)
            .put(ByteArray(24) { 200.toByte() }).array()
        resolver.openOutputStream(uri)!!.use { it.write(bmp) }
        rule.onNodeWithTag("照片").performClick()
        rule.onNodeWithText("导入图片").performClick()
        pick(Activity.RESULT_OK, uri)
        await { vm.ui.value.page == Page.PHOTO }
        menu("保存到相册")
        waitForText("已保存到系统相册")
        val saved = AppSupport.gallery.file(Uri.parse(current(vm.photos.value.single()).savedUri)).readBytes()
        // FF D8 is the JPEG start-of-image marker, so the BMP was re-encoded as JPEG on save.
        assertEquals(listOf(0xFF, 0xD8), saved.take(2).map { it.toInt() and 0xFF })
        // The re-encoded image keeps the source width of 4 pixels.
        assertEquals(4, BitmapFactory.decodeByteArray(saved, 0, saved.size).width)
    }

    @Test
    fun exportSharesTheFileThroughTheFileProvider() {
        val entry = imported()
        menu("导出 / 提交")
        // The chooser is started asynchronously, so the test waits until an activity has been
        // started.
        await { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent in EXTRA_INTENT; the file travels as EXTRA_STREAM
        // through the app's file provider authority.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.c2345.lightcamera.files", uri.authority)
        assertEquals("image/jpeg", send.type)
        // Reading through the resolver proves the provider serves exactly the current file's
        // bytes.
        val bytes = AppSupport.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(vm.store.file(entry.current).readBytes(), bytes)
    }

    @Test
    fun aLivePhotoIsExportedAsOneMotionPhotoAndItsClipSavesAlone() {
        val entry = imported()
        // A 4096-byte clip with a repeating i mod 251 pattern, so a misplaced or truncated copy
        // fails the comparison.
        val clip = vm.store.temporary("mp4").apply { writeBytes(ByteArray(4096) { (it % 251).toByte() }) }
        runBlocking { vm.store.attachLive(entry, clip) }
        waitForText("LIVE · 按住播放")
        val exported = runBlocking { vm.store.exportFile(current(entry)) }
        val bytes = exported.readBytes()
        // The exported motion photo is the image followed by the clip, so its last 4096 bytes are
        // the clip.
        assertArrayEquals(clip.readBytes(), bytes.copyOfRange(bytes.size - 4096, bytes.size))
        // The XMP in the export records the clip's length, 4096, as read by
        // XmpMetadata.motionLength.
        assertEquals(4096L, XmpMetadata.motionLength(ExifInterface(exported).getAttribute(ExifInterface.TAG_XMP)))
        menu("保存动态照片")
        waitForText("视频已保存到系统相册")
        // The id of the first video row builds the uri whose gallery file must hold the clip
        // unchanged.
        val row = AppSupport.app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst()); it.getLong(it.getColumnIndexOrThrow("_id"))
        }
        assertArrayEquals(clip.readBytes(), AppSupport.gallery.file(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "$row")).readBytes())
    }

    @Test
    fun detailsShowTheFile() {
        imported()
        menu("照片详情")
        // The details dialog reports the imported image's size and shows that it has no live clip.
        waitForText("尺寸：640 × 480")
        rule.onNodeWithText("Live：无", substring = true).assertExists()
        rule.onNodeWithText("好").performClick()
        rule.onNodeWithText("照片详情").assertDoesNotExist()
    }

    @Test
    fun deleteAsksThenRemovesThePhotoAndItsFiles() {
        val entry = imported()
        val file = vm.store.file(entry.original)
        menu("删除")
        waitForText("删除这片存片？")
        // The dialog's confirm button shares the menu item's text.
        rule.onNodeWithText("删除").performClick()
        waitIdleWork()
        await { vm.photos.value.isEmpty() }
        assertFalse(file.exists())
        // Deleting removes the original file and returns to the library.
        assertEquals(Page.PHOTOS, vm.ui.value.page)
    }

    @Test
    fun theErrorDialogsConfirmDropsEntriesWhosePhotoIsGone() {
        val damaged = imported(photo("damaged"))
        val kept = imported(photo("kept"))
        // The damaged photo's original is removed behind the store's back.
        vm.store.file(damaged.original).delete()
        // Confirming this error dialog must prune only entries whose original file is gone.
        rule.runOnUiThread { vm.error("照片损坏") }
        waitForText("出错了")
        rule.onNodeWithText("确定").performClick()
        await { vm.photos.value.size == 1 }
        assertEquals(kept.id, vm.photos.value.single().id)
        rule.onNodeWithText("出错了").assertDoesNotExist()
    }

    @Test
    fun doubleTapTogglesOneAndTwoAndAHalfAndPinchStopsAtSix() {
        imported()
        await { rule.onAllNodesWithContentDescription("当前照片").fetchSemanticsNodes().isNotEmpty() }
        val photo = rule.onNodeWithContentDescription("当前照片")
        // before holds the unscaled bounds. scale() solves left = before.left + w/2 − s·w/2 for s.
        // For a 400-wide photo whose left edge moves 300 to the left, s = (200 + 300) / 200 = 2.5.
        val before = photo.getUnclippedBoundsInRoot()
        // The layer scales about the centre, so the left edge tells the scale.
        fun scale() = (before.width.value / 2 - (photo.getUnclippedBoundsInRoot().left - before.left).value) / (before.width.value / 2)
        rule.onNodeWithTag("照片画布").performTouchInput { doubleClick() }
        await { scale() > 1.1f }
        // The first double tap zooms to exactly 2.5.
        assertEquals(2.5f, scale(), 0.01f)
        rule.onNodeWithTag("照片画布").performTouchInput {
            // The fingers go from 20 to 600 apart, a factor of 30. From 2.5 that would be 75, but
            // the scale must stop at 6.
            pinch(center - Offset(10f, 0f), center - Offset(300f, 0f), center + Offset(10f, 0f), center + Offset(300f, 0f), durationMillis = 200)
        }
        await { scale() > 2.6f }
        assertEquals(6f, scale(), 0.01f)
        // A further double tap returns from 6 to 1.
        rule.onNodeWithTag("照片画布").performTouchInput { doubleClick() }
        await { scale() < 1.1f }
    }
}
