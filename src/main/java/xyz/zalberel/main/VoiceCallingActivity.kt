/*
 * Starts voice calling once the recording permission is granted, and shows the incoming-call
 * overlay. A permission request is asynchronous, so the user id is stored until
 * onRequestPermissionsResult arrives. The request code records whether a denial should raise an
 * alert or only a toast. The first successful start creates the websocket and its connect job;
 * later starts only start the service again.
 */
package xyz.zalberel.main

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import com.hjq.toast.Toaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import xyz.zalberel.R
import java.net.URI
import kotlin.jvm.internal.Ref

/**
 * Voice calling: the recording permission, the voice calling service, the websocket and the
 * incoming-call overlay.
 */
open class VoiceCallingActivity : WindowsActivity() {
    var websocket: VoiceCallingWebsocket? = null
    /**
     * Shared holder for the reconnect job: it is handed to WebsocketConnectFun, and the socket's
     * onOpen cancels whatever job it holds.
     */
    val connectJob = Ref.ObjectRef<Job>()

    protected val voiceCallingOverlay: View by lazy { findViewById(R.id.voiceCallingOverlay) }
    /**
     * The click listener is attached on first access, which showVoiceCallingOverlay triggers, so a
     * click always hides the overlay.
     */
    protected val buttonAcceptCalling: Button by lazy {
        findViewById<Button>(R.id.buttonAcceptCalling).apply { setOnClickListener { hideVoiceCallingOverlay() } }
    }

    private var callingTextJob: Job? = null
    /**
     * Keeps the user id across the permission dialog for onRequestPermissionsResult.
     */
    private var permissionUserId = ""

    fun requestVoicePermission(force: Boolean, userId: String) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startVoiceCalling(userId)
        } else {
            permissionUserId = userId
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), if (force) REQUEST_FORCED else REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults array, as when a request is cancelled, counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startVoiceCalling(permissionUserId)
        } else if (requestCode == REQUEST_FORCED) {
            AlertDialog.alert(NO_PERMISSION)
        } else {
            Toaster.show(NO_PERMISSION)
        }
    }

    private fun startVoiceCalling(userId: String) {
        (application as MyApplication).startVoiceCallingService()

        // Only the first start builds and connects the websocket; repeated calls reuse it.
        if (websocket == null) {
            // userId is filled into the websocket_url format string; in the tests this gives the
            // path /voice/u1. The cast requires this activity to be a MainActivity.
            websocket = VoiceCallingWebsocket(URI(getString(R.string.websocket_url).format(userId)), this as MainActivity)
            WebsocketConnectFun(connectJob, this).invoke()
        }
    }

    fun showVoiceCallingOverlay() {
        voiceCallingOverlay.visibility = View.VISIBLE

        // Keeps a second animation from starting while one is still running.
        if (callingTextJob?.isActive != true) {
            callingTextJob = GlobalScope.launch(Dispatchers.Main) {
                animateCallingText(buttonAcceptCalling)
            }
        }
    }

    fun hideVoiceCallingOverlay() {
        // Cancelling stops the text from changing after the overlay is hidden, which
        // VoiceCallingTest checks.
        callingTextJob?.cancel()
        callingTextJob = null
        voiceCallingOverlay.visibility = View.GONE
    }

    companion object {
        const val REQUEST = 1
        const val REQUEST_FORCED = 2
        const val NO_PERMISSION = "未获得录音权限，无法接听语音呼叫"
    }
}
