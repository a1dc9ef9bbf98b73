/*
 * Checks that the bridge's share calls reach WeChat with the right scene, texts, link and
 * thumbnail. The setup replaces wxApi so that each sendReq lands in a queue. The test thread waits
 * on that queue because sharing runs on an IO coroutine. One test serves a real PNG from a local
 * HTTP server. The other points at a closed port, so the app icon is used as the thumbnail.
 */
package xyz.zalberel.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.zalberel.R
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: NativeJavascriptApi
    /**
     * Thread-safe, because requests arrive from the IO coroutine while the test thread polls.
     */
    private val sent = LinkedBlockingQueue<SendMessageToWX.Req>()

    @Before
    fun start() {
        activity = AppStart.launch()
        bridge = AppStart.bridge(activity)
        // Stands in for the WeChat app: records what is sent to it.
        activity.wxApi = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            if (method.name == "sendReq") sent.add(args[0] as SendMessageToWX.Req) else null
        } as IWXAPI
    }

    private fun png(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /**
     * The launcher icon re-encoded as PNG: the fallback thumbnail is expected to match it byte for
     * byte.
     */
    private val icon get() = png(BitmapFactory.decodeResource(activity.resources, R.mipmap.ic_launcher))

    @Test
    fun shareToFriendSendsPageWithDownloadedThumbnail() {
        // A blank 16×16 bitmap that is surely different from the icon.
        val image = png(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
        // Port 0 lets the system pick a free port; the real port is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/thumb.png") { exchange ->
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.use { it.write(image) }
        }
        server.start()
        try {
            // Only the thumbnail URL has to answer; the page link is passed through as webpageUrl.
            bridge.shareToFriend("标题", "描述", "http://localhost:8080/page", "http://localhost:${server.address.port}/thumb.png")
            // The `!!` fails the test if nothing is sent within ten seconds.
            val req = sent.poll(10, TimeUnit.SECONDS)!!
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
            assertEquals("标题", req.message.title)
            assertEquals("描述", req.message.description)
            assertEquals("http://localhost:8080/page", (req.message.mediaObject as WXWebpageObject).webpageUrl)
            assertTrue(req.message.thumbData.isNotEmpty())
            // Shows that the thumbnail came from the download rather than from the icon fallback.
            assertFalse(req.message.thumbData.contentEquals(icon))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun shareToTimelineFallsBackToAppIcon() {
        // Opens and then closes a socket to get a port with no listener, so the thumbnail download
        // fails.
        val port = ServerSocket(0).use { it.localPort }
        bridge.shareToTimeline("标题", "描述", "http://localhost:8080/page", "http://localhost:$port/thumb.png")
        val req = sent.poll(10, TimeUnit.SECONDS)!!
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertArrayEquals(icon, req.message.thumbData)
    }
}
