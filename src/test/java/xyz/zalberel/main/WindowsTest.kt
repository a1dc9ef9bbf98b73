/*
 * Checks the window stack and the bridge calls that steer it. It covers printing to the console,
 * the progress bar, links that open new windows only when asked, and back. back closes the top
 * window, then steps back in history, then finishes the activity. A keyboard opening or closing is
 * passed to the page. followLink calls the shared WebViewClient directly with a hand-built
 * request, because Robolectric loads no real pages. Its result tells whether the app took over the
 * navigation.
 */
package xyz.zalberel.main

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.ProgressBar
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import xyz.zalberel.R
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class WindowsTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: NativeJavascriptApi
    /**
     * The container whose children are the open windows, in stacking order.
     */
    private val windows get() = activity.findViewById<FrameLayout>(R.id.webViewContainer)

    @Before
    fun start() {
        activity = AppStart.launch()
        bridge = AppStart.bridge(activity)
    }

    /**
     * Builds the smallest request the client reads, a main-frame GET made by a user gesture. It
     * returns true when the link was opened in a new window.
     */
    private fun followLink(url: String): Boolean {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(activity.webView!!).webViewClient.shouldOverrideUrlLoading(activity.webView!!, request)
    }

    @Test
    fun printlnPrintsTheMessage() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // System.out is redirected and then restored in finally, so a failure cannot leave the
        // console captured.
        System.setOut(PrintStream(out, true))
        try {
            bridge.println("hello")
        } finally {
            System.setOut(console)
        }
        // The bridge adds the prefix "xjx println: " to the message.
        assertTrue(out.toString().contains("xjx println: hello"))
    }

    @Test
    fun progressBarFollowsLoadingUnlessDisabled() {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        val chrome = shadowOf(activity.webView!!).webChromeClient
        // Worked example: 40 shows the bar at 40; 100 hides it; with the bar disabled, 40 keeps it
        // hidden; after enabling it again, 40 shows it.
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(40, progressBar.progress)
        chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
        bridge.disableProgressBar(true)
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(View.GONE, progressBar.visibility)
        bridge.disableProgressBar(false)
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
    }

    @Test
    fun linksOpenInNewWindowsOnlyWhenAsked() {
        val first = activity.webView!!
        // By default the link loads in the same window: false and still one child.
        assertFalse(followLink("http://localhost:8080/same"))
        assertEquals(1, windows.childCount)

        bridge.openAllInNewWindow(true)
        // Once the bridge enables new windows, the client opens a second window and returns true.
        assertTrue(followLink("http://localhost:8080/next"))
        assertEquals(2, windows.childCount)
        val second = activity.webView!!
        // The new window is the last child, and therefore the top and the current webView.
        assertSame(second, windows.getChildAt(1))
        assertEquals("http://localhost:8080/next", second.url)
        assertTrue(second.settings.javaScriptEnabled)
        assertSame(bridge, AppStart.bridge(activity))
        // Every window shares the same bridge and WebViewClient instances.
        assertSame(shadowOf(first).webViewClient, shadowOf(second).webViewClient)
    }

    @Test
    fun backClosesTheTopWindowThenGoesBackThenFinishes() {
        val first = activity.webView!!
        bridge.openAllInNewWindow(true)
        followLink("http://localhost:8080/next")
        val second = activity.webView!!

        // With two windows, back removes and destroys the top one; refresh reloads the first
        // window once.
        bridge.backWithRefresh()
        assertEquals(1, windows.childCount)
        assertSame(first, activity.webView)
        assertTrue(shadowOf(second).wasDestroyCalled())
        assertEquals(1, shadowOf(first).reloadInvocations)

        // Two history entries make canGoBack true, so the next back steps back instead of
        // finishing.
        shadowOf(first).pushEntryToHistory("http://localhost:8080/")
        shadowOf(first).pushEntryToHistory("http://localhost:8080/page2")
        bridge.back()
        // A plain back goes back without a reload, so the reload count stays at 1.
        assertEquals(1, shadowOf(first).goBackInvocations)
        assertEquals(1, shadowOf(first).reloadInvocations)
        assertFalse(activity.isFinishing)

        // No history is left now, so back finishes the activity.
        bridge.back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keyboardHeightIsToldToThePage() {
        val decorView = activity.window.decorView
        // Shrinking the display height by 300 px acts as a keyboard opening.
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        val height = ShadowDisplay.getDefaultDisplay().height
        // The first layout pass sets the baseline height with the keyboard closed.
        decorView.viewTreeObserver.dispatchOnGlobalLayout()

        display.setHeight(height - 300)
        decorView.viewTreeObserver.dispatchOnGlobalLayout()
        // The page is told the height difference, 300, and layoutChangedWebView records the window
        // that was told.
        assertEquals("if (window.onKeyboardStateChanged) onKeyboardStateChanged(300);", shadowOf(activity.webView!!).lastEvaluatedJavascript)
        assertSame(activity.webView, activity.layoutChangedWebView)

        display.setHeight(height)
        decorView.viewTreeObserver.dispatchOnGlobalLayout()
        // Restoring the height reports 0, meaning the keyboard is closed.
        assertEquals("if (window.onKeyboardStateChanged) onKeyboardStateChanged(0);", shadowOf(activity.webView!!).lastEvaluatedJavascript)
    }
}
