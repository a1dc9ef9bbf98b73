/*
 * Exposes native actions to page scripts in a WebView: once an instance is registered with the
 * WebView, each @JavascriptInterface method can be called from JavaScript. All of them except
 * getVersion use runOnUiThread before forwarding to MainActivity, because bridge calls arrive on a
 * WebView worker thread, not the UI thread. The two setters only store activity references.
 */
package xyz.zalberel.main

import android.webkit.JavascriptInterface

class NativeJavascriptApi(
    protected val mainActivity: MainActivity,
    protected val _version: String
) {
    /**
     * Null until setWindowsActivity runs; mVoiceCallingActivity likewise stays null until its
     * setter is called.
     */
    protected var mWindowsActivity: WindowsActivity? = null
    protected var mVoiceCallingActivity: VoiceCallingActivity? = null

    fun setWindowsActivity(windowsActivity: WindowsActivity) {
        this.mWindowsActivity = windowsActivity
    }
    fun setVoiceCallingActivity(voiceCallingActivity: VoiceCallingActivity) {
        this.mVoiceCallingActivity = voiceCallingActivity
    }

    @JavascriptInterface
    fun getVersion(): String {
        // Returns the constructor string directly on the bridge thread, since it touches no UI
        // state.
        return _version
    }

    @JavascriptInterface
    fun disableProgressBar(flag: Boolean) {
        mainActivity.runOnUiThread {
            mainActivity.disableProgressBar(flag)
        }
    }

    @JavascriptInterface
    fun openAllInNewWindow(value: Boolean) {
        mainActivity.runOnUiThread {
            mainActivity.openAllInNewWindow(value)
        }
    }

    @JavascriptInterface
    fun back() {
        mainActivity.runOnUiThread {
            // Passes false, so this back step skips the refresh that backWithRefresh asks for with
            // true.
            mainActivity.back(false)
        }
    }

    @JavascriptInterface
    fun backWithRefresh() {
        mainActivity.runOnUiThread {
            mainActivity.back(true)
        }
    }

    @JavascriptInterface
    fun requestVoicePermission(userId: String) {
        mainActivity.runOnUiThread {
            // The false flag is what separates this from forceRequestVoicePermission, which sends
            // true with the same user id.
            mainActivity.requestVoicePermission(false, userId)
        }
    }

    @JavascriptInterface
    fun forceRequestVoicePermission(userId: String) {
        mainActivity.runOnUiThread {
            mainActivity.requestVoicePermission(true, userId)
        }
    }

    @JavascriptInterface
    fun showVoiceCallingOverlay() {
        mainActivity.runOnUiThread {
            kotlin.io.println("xjx nativeJavascript:showVoiceCallingOverlay")
            mainActivity.showVoiceCallingOverlay()
        }
    }

    @JavascriptInterface
    fun hideVoiceCallingOverlay() {
        mainActivity.runOnUiThread {
            kotlin.io.println("xjx nativeJavascript:hideVoiceCallingOverlay")
            mainActivity.hideVoiceCallingOverlay()
        }
    }

    @JavascriptInterface
    fun println(message: String) {
        mainActivity.runOnUiThread {
            kotlin.io.println("xjx println: $message")
        }
    }

    @JavascriptInterface
    fun shareToFriend(title: String, desc: String, link: String, imgUrl: String) {
        mainActivity.runOnUiThread {
            // Forwards the four strings unchanged; shareToTimeline does the same for the timeline
            // target.
            mainActivity.shareToFriend(title, desc, link, imgUrl)
        }
    }

    @JavascriptInterface
    fun shareToTimeline(title: String, desc: String, link: String, imgUrl: String) {
        mainActivity.runOnUiThread {
            mainActivity.shareToTimeline(title, desc, link, imgUrl)
        }
    }
}
