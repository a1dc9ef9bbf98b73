/*
 * Keeps a stack of WebViews inside webViewContainer, one per window. openWindow appends a new
 * WebView, which becomes webView. All windows share one chrome client, one view client and the
 * bridge object. back pops the top window, steps back in history or finishes the activity. The two
 * flags are set through the bridge. progressBarDisabled hides the single progress bar, and
 * allInNewWindow makes every link open in a new window.
 */
package xyz.zalberel.main

import android.app.Activity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import xyz.zalberel.R

/**
 * The page's windows: each window is a WebView stacked in webViewContainer, the top one is webView.
 */
open class WindowsActivity : Activity() {
    var webView: WebView? = null
    var layoutChangedWebView: WebView? = null

    protected lateinit var nativeJavascriptApi: NativeJavascriptApi
    protected val webViewContainer: FrameLayout by lazy { findViewById(R.id.webViewContainer) }
    protected val progressBar: ProgressBar by lazy { findViewById(R.id.progressBar) }

    private var progressBarDisabled = false
    private var allInNewWindow = false

    /**
     * One client serves every window, so loading progress in any window drives the single progress
     * bar.
     */
    private val webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progressBar.progress = newProgress
            // Example: progress 40 shows the bar at 40; progress 100 hides it; while the bar is
            // disabled it stays hidden at any value.
            progressBar.visibility = if (progressBarDisabled || newProgress >= 100) View.GONE else View.VISIBLE
        }
    }

    private val webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning false lets the WebView load the link in the current window.
            if (!allInNewWindow) {
                return false
            }
            openWindow(request.url.toString())
            return true
        }
    }

    /** Opens url in a new window on top of the others. */
    fun openWindow(url: String) {
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.webChromeClient = webChromeClient
        view.webViewClient = webViewClient
        // Every window gets the same bridge instance under the same name.
        view.addJavascriptInterface(nativeJavascriptApi, "NativeJavascriptApi")
        // addView appends the new WebView as the last child, which is the top of the stack.
        webViewContainer.addView(view)
        webView = view
        view.loadUrl(url)
    }

    fun disableProgressBar(flag: Boolean) {
        progressBarDisabled = flag
        if (flag) {
            progressBar.visibility = View.GONE
        }
    }

    fun openAllInNewWindow(value: Boolean) {
        allInNewWindow = value
    }

    /**
     * Closes the top window, or goes back in the only one; with nowhere to go back, the app closes.
     */
    fun back(refresh: Boolean) {
        // Needs at least one window, which onCreate guarantees by opening the home page.
        val current = webView!!
        if (webViewContainer.childCount > 1) {
            webViewContainer.removeView(current)
            current.destroy()
            // The new top is the last remaining child.
            webView = webViewContainer.getChildAt(webViewContainer.childCount - 1) as WebView
        } else if (current.canGoBack()) {
            current.goBack()
        } else {
            finish()
            // Returns here so a finishing activity is not reloaded.
            return
        }
        // The refresh applies to the window that is now on top, or to the same window after
        // goBack.
        if (refresh) {
            webView!!.reload()
        }
    }
}
