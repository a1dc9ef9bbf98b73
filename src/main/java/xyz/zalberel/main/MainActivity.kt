/*
 * Sets up the app's single screen and shares web pages to WeChat. onCreate fixes the screen
 * density before the layout is inflated, then starts the dialog and toast helpers and registers
 * the WeChat API. It builds the JavaScript bridge and hands this activity to it for both the
 * window and the voice-calling roles, then opens the home page. The bridge must exist before
 * openWindow, because every new window registers it as a JavaScript interface. The two share
 * methods differ only in the WeChat scene passed to sendWebpageShare.
 */
package xyz.zalberel.main

import android.os.Bundle
import com.hjq.toast.Toaster
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import xyz.zalberel.R
import xyz.zalberel.main.misc.Helper

class MainActivity : VoiceCallingActivity() {
    /**
     * Assigned in onCreate; being a var, it can be replaced afterwards, as ShareTest does.
     */
    lateinit var wxApi: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView so the inflated layout uses the adjusted density; StartTest
        // expects the screen to measure 360 dp wide.
        Helper.setCustomDensity(this)
        AlertDialog.init(this)
        Toaster.init(application, MainActivityToastStrategy())
        setContentView(R.layout.activity_main)

        val appId = getString(R.string.wechat_app_id)
        wxApi = WXAPIFactory.createWXAPI(this, appId, true)
        wxApi.registerApp(appId)

        // versionName can be null, and then the bridge gets an empty string.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        nativeJavascriptApi = NativeJavascriptApi(this, versionName)
        nativeJavascriptApi.setWindowsActivity(this)
        nativeJavascriptApi.setVoiceCallingActivity(this)
        openWindow(getString(R.string.home_url))

        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(KeyboardLayoutListener(window.decorView, this))
    }

    fun shareToFriend(title: String, desc: String, link: String, imgUrl: String) {
        // The share runs on the IO dispatcher because it can fetch the thumbnail over HTTP, as
        // ShareTest shows; GlobalScope is not tied to the activity, so the share can still finish
        // after the activity is gone.
        GlobalScope.launch(Dispatchers.IO) {
            sendWebpageShare(link, title, desc, imgUrl, SendMessageToWX.Req.WXSceneSession)
        }
    }

    fun shareToTimeline(title: String, desc: String, link: String, imgUrl: String) {
        GlobalScope.launch(Dispatchers.IO) {
            sendWebpageShare(link, title, desc, imgUrl, SendMessageToWX.Req.WXSceneTimeline)
        }
    }
}
