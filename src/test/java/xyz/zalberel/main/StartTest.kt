/*
 * Checks the start-up state and the small helpers after AppStart.launch. It covers the home page
 * with its bridge and version, the 360 dp screen width, preference read and write, and dialogs
 * that only their button can close. It also checks the punctuation rewrite in Helper.alert and
 * that long toasts stay short.
 */
package xyz.zalberel.main

import android.content.DialogInterface
import android.os.Looper
import android.widget.Toast
import com.hjq.toast.Toaster
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import xyz.zalberel.main.misc.Helper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = AppStart.launch()
    }

    @Test
    fun opensHomePageWithBridgeOnA360DpWideScreen() {
        // The expected URL is the home_url resource, and 1.0.0 is the package versionName seen by
        // the bridge.
        assertEquals("http://localhost:8080/", activity.webView!!.url)
        assertTrue(activity.webView!!.settings.javaScriptEnabled)
        assertEquals("1.0.0", AppStart.bridge(activity).getVersion())
        val metrics = activity.resources.displayMetrics
        // Width in dp is pixels divided by density, so 360 comes from setCustomDensity.
        assertEquals(360f, metrics.widthPixels / metrics.density, 0.01f)
    }

    @Test
    fun preferencesWriteReadRemove() {
        Preferences.instance.writeItem("token", "abc")
        assertEquals("abc", Preferences.instance.readItem("token"))
        Preferences.instance.removeItem("token")
        // A key that has been removed reads back as "0", not null.
        assertEquals("0", Preferences.instance.readItem("token"))
    }

    @Test
    fun alertClosesOnlyThroughItsButton() {
        var clicked = false
        AlertDialog.alert("内容", "标题") { clicked = true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("标题", shadowOf(dialog).title)
        // A back press must leave the dialog showing, so only the button closes it.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main-looper work queued by the click, so the callback and the dismissal take
        // effect.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clicked)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun helperAlertEndsWithOneExclamation() {
        Helper.alert(activity, "好。的！吗？")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Worked example: "好。的！吗？" loses its 。！？ marks and gets one ！ at the end, giving "好的吗！".
        assertEquals("好的吗！", shadowOf(dialog).message)
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("关闭", button.text)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun longToastShowsShort() {
        // This text is longer than 20 characters, so the base ToastStrategy would choose
        // LENGTH_LONG; MainActivityToastStrategy must return LENGTH_SHORT.
        val text = "这是一条很长很长的提示信息，超过二十个字的时候默认会显示很久"
        Toaster.show(text)
        assertEquals(text, ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }
}
