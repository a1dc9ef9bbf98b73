/*
 * Detects the soft keyboard by comparing the bottom of the visible display frame with the last
 * bottom it saw. The first layout callback only records this baseline. Each later change sends the
 * lost height to the page's JavaScript. When the keyboard opens, it stores the web view on the
 * activity, and it restores that view's bottom once the offset drops back to zero.
 */
package xyz.zalberel.main

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import kotlin.math.max

class KeyboardLayoutListener(private val decorView: View, private val activity: MainActivity): ViewTreeObserver.OnGlobalLayoutListener {
    private var initRect: Rect? = null
    private var lastHeight: Int = 0

    override fun onGlobalLayout() {
        if (initRect == null) {
            initRect = Rect()

            decorView.getWindowVisibleDisplayFrame(initRect)
            lastHeight = initRect!!.bottom

        } else {
            val rect = Rect()

            decorView.getWindowVisibleDisplayFrame(rect)

            if (rect.bottom != lastHeight) {
                // Height lost to the soft keyboard, reported to the page
                val offset = max((lastHeight - rect.bottom), 0)
                activity.webView!!.evaluateJavascript("if (window.onKeyboardStateChanged) onKeyboardStateChanged($offset);", null)

                lastHeight = rect.bottom

                if (offset > 0) {
                    activity.layoutChangedWebView = activity.webView
                } else {
                    // This relies on an earlier keyboard opening having stored
                    // layoutChangedWebView.
                    activity.layoutChangedWebView!!.setBottom(lastHeight)
                }
            }
        }
    }
}
