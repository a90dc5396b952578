/*
 * Reaches settings from the library's 设置 button and checks three of its parts. Turning auto-save
 * off keeps edits out of the gallery. Site links either open through an ACTION_VIEW intent or show
 * a message when no browser exists. The third-party notices dialog lists each notice file and
 * closes.
 */
package com.c2345.lightcamera

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun openSettings() {
        rule.onNodeWithTag("照片").performClick()
        waitForText("全部")
        rule.onNodeWithTag("设置").performClick()
        waitForText("自动保存到系统相册")
    }

    @Test
    fun autoSaveOffKeepsASavedEditOutOfTheGallery() {
        openSettings()
        // The settings page's only toggleable node is the auto-save switch.
        rule.onNode(isToggleable()).performClick()
        // The true default only answers when the key is absent; the wait ends once false has been
        // stored.
        await { !vm.preferences.getBoolean("autoSave", true) }
        val entry = imported()
        rule.onNodeWithTag("增强").performClick()
        await { vm.ui.value.page == Page.EDITOR }
        rule.onNodeWithTag("保存修改").performClick()
        // Saving the edit writes a rendered file and returns to the photo page.
        await { vm.ui.value.page == Page.PHOTO && current(entry).rendered != null }
        val rows = AppSupport.app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }
        // No image row exists, so with auto-save off the saved edit never reached the gallery.
        assertEquals(0, rows)
    }

    @Test
    fun siteLinksOpenTheBrowserOrSayThereIsNone() {
        openSettings()
        rule.onNodeWithText("关于我们").performScrollTo().performClick()
        // The first link fires ACTION_VIEW carrying the about page's address.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://camera.example/about/"), intent.data)
        // checkActivities(true) makes Robolectric refuse intents with no matching activity, so the
        // next link fails and the page shows its no-browser message.
        shadowOf(AppSupport.app).checkActivities(true)
        rule.onNodeWithText("隐私政策").performScrollTo().performClick()
        waitForText("没有可打开网页的浏览器")
    }

    @Test
    fun thirdPartyNoticesListEveryNoticeFile() {
        openSettings()
        rule.onNodeWithText("Android 0.1.0 (1)").assertExists()
        rule.onNodeWithText("第三方许可").performScrollTo().performClick()
        // Each notice file appears under a heading carrying its file name, and both files are
        // listed.
        waitForText("—— THIRD_PARTY.txt ——")
        assertTrue(shows("ONNX Runtime"))
        assertTrue(shows("—— MODELS.md ——"))
        rule.onNodeWithText("关闭").performClick()
        await { !shows("—— THIRD_PARTY.txt ——") }
        assertFalse(shows("ONNX Runtime"))
    }
}
