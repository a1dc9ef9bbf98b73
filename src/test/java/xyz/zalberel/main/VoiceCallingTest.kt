/*
 * Drives voice calling through the bridge and checks what follows. With permission granted, the
 * service starts in the foreground and the websocket connects. Incoming messages reach the page as
 * JavaScript, and a closed socket is reconnected. With permission denied, the forced request
 * raises an alert and the plain one a toast. The file also checks the overlay animation, and that
 * the heartbeat watchdog restarts MainActivity. waitFor polls a condition while draining the main
 * looper, so work posted through runOnUiThread can run.
 */
package xyz.zalberel.main

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Parcel
import android.os.Process
import android.view.View
import android.widget.Button
import android.widget.Toast
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import xyz.zalberel.R
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VoiceCallingTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: NativeJavascriptApi
    /**
     * The activity's application cast to MyApplication, for its service pid and binder.
     */
    private val application get() = activity.application as MyApplication
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun start() {
        activity = AppStart.launch()
        bridge = AppStart.bridge(activity)
    }

    /**
     * Polls every 100 ms and idles the main looper between checks; with seconds = 10 it fails
     * after about 100 tries.
     */
    private fun waitFor(seconds: Long, done: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!done()) {
            assertTrue("timed out", System.nanoTime() < end)
            Thread.sleep(100)
            looper.idle()
        }
    }

    @Test
    fun grantedStartsServiceAndWebsocketThatReconnects() {
        val opened = LinkedBlockingQueue<WebSocket>()
        // Port 8081 must match websocket_url in the test resources, which yields the path
        // /voice/<userId>.
        val server = object : WebSocketServer(InetSocketAddress("localhost", 8081)) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                // Only connections for user u1 are queued, so the test waits on the right client.
                if (handshake.resourceDescriptor == "/voice/u1") opened.add(conn)
            }
            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
            override fun onMessage(conn: WebSocket, message: String) {}
            override fun onError(conn: WebSocket?, ex: Exception) {}
            override fun onStart() {}
        }
        // Lets the port be bound again right after an earlier run freed it.
        server.isReuseAddr = true
        server.start()
        try {
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            bridge.requestVoicePermission("u1")
            looper.idle()
            assertEquals(VoiceCallingService::class.java.name, shadowOf(application).nextStartedService.component!!.className)
            assertNotNull(shadowOf(AppStart.service).lastForegroundNotification)
            // AppStart sets the shadow process pid to the real pid, so the service reports the
            // test process's pid, which is non-zero.
            assertEquals(Process.myPid(), application.getServicePid())
            assertNotEquals(0, application.getServicePid())

            val conn = opened.poll(10, TimeUnit.SECONDS)!!
            // A message containing quotes, to check how it is escaped on the way to the page.
            conn.send("来电 \"u2\"")
            waitFor(10) {
                // JSONObject.quote wraps the message in quotes and escapes the inner ones as \",
                // so it arrives as one JavaScript string argument.
                shadowOf(activity.webView!!).lastEvaluatedJavascript == "if (window.onWebsocketMessage) onWebsocketMessage(\"来电 \\\"u2\\\"\");"
            }

            // Closing from the server side runs the client's onClose after it has opened, which
            // starts a new connect loop; the second poll waits for the new connection.
            conn.close()
            assertNotNull(opened.poll(10, TimeUnit.SECONDS))
        } finally {
            server.stop()
        }
    }

    @Test
    fun deniedAlertsWhenForcedElseToasts() {
        bridge.forceRequestVoicePermission("u1")
        val forced = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, forced.requestedPermissions[0])
        // The result is delivered by hand with a denial, because Robolectric shows no permission
        // dialog.
        activity.onRequestPermissionsResult(forced.requestCode, forced.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("未获得录音权限，无法接听语音呼叫", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        bridge.requestVoicePermission("u1")
        val plain = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(plain.requestCode, plain.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("未获得录音权限，无法接听语音呼叫", ShadowToast.getTextOfLatestToast())
        // Short, because the activity's toast strategy overrides the long duration for long texts.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun overlayAnimatesUntilHiddenOrAccepted() {
        val overlay = activity.findViewById<View>(R.id.voiceCallingOverlay)
        val button = activity.findViewById<Button>(R.id.buttonAcceptCalling)
        bridge.showVoiceCallingOverlay()
        assertEquals(View.VISIBLE, overlay.visibility)
        // After two 500 ms steps of main-looper time, the button text is expected with one dot.
        repeat(2) { looper.idleFor(Duration.ofMillis(500)) }
        assertEquals("您有来电，请接听 . ", button.text.toString())

        bridge.hideVoiceCallingOverlay()
        assertEquals(View.GONE, overlay.visibility)
        // Time passes after hiding, yet the text stays the same, which shows the animation job was
        // cancelled.
        repeat(2) { looper.idleFor(Duration.ofMillis(500)) }
        assertEquals("您有来电，请接听 . ", button.text.toString())

        bridge.showVoiceCallingOverlay()
        // The click listener attached in VoiceCallingActivity hides the overlay.
        button.performClick()
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun watchdogRestartsActivityWhenHeartbeatsStop() {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        bridge.requestVoicePermission("u3")
        looper.idle()
        val binder = application.voiceCallingServiceBinder!!
        // Sends one heartbeat and then drops the binder, so no further heartbeats arrive and the
        // watchdog should start MainActivity within 30 seconds.
        binder.transact(VoiceCallingBinder.HEARTBEAT_SIGNAL, Parcel.obtain(), Parcel.obtain(), 0)
        application.voiceCallingServiceBinder = null

        waitFor(30) {
            shadowOf(application).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name
        }
        // No server answers in this test, so the connect job started for u3 is cancelled here.
        activity.connectJob.element?.cancel()
    }
}
