package xyz.zalberel.main

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import java.net.URI

/**
 * The voice calling websocket. A WebSocketClient connects only once, so each connect() opens a new
 * one unless one is open. Once open, the reconnect loop stops; when an open socket closes, a new
 * loop starts.
 */
class VoiceCallingWebsocket(private val uri: URI, private val activity: MainActivity) {
    private var client: WebSocketClient? = null

    @Synchronized
    fun connect() {
        // An open client is kept, so repeated calls from the reconnect loop do nothing.
        if (client?.isOpen == true) {
            return
        }
        client = object : WebSocketClient(uri) {
            // Only a socket that had opened starts a new loop on close. A failed attempt leaves
            // retrying to the loop already running.
            private var opened = false

            override fun onOpen(handshake: ServerHandshake) {
                opened = true
                activity.connectJob.element?.cancel()
            }

            override fun onMessage(message: String) {
                activity.runOnUiThread {
                    // quote() turns the message into a JS string literal: 来电 "u2" becomes "来电
                    // \"u2\"".
                    activity.webView?.evaluateJavascript("if (window.onWebsocketMessage) onWebsocketMessage(${JSONObject.quote(message)});", null)
                }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                if (opened) {
                    WebsocketConnectFun(activity.connectJob, activity).invoke()
                }
            }

            override fun onError(ex: Exception) {
                println("xjx websocket error " + ex.message)
            }
        }
        client!!.connect()
    }
}
