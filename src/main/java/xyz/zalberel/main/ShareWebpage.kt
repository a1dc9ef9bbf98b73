/*
 * Builds a WeChat webpage share message and downloads its thumbnail with an HTTP GET. It then
 * sends the message through the activity's wxApi to the given scene. If the image fails to
 * download or decode, the launcher icon is used instead. Any other failure shows a toast on the UI
 * thread.
 */
package xyz.zalberel.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.hjq.toast.Toaster
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import xyz.zalberel.R
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

fun MainActivity.sendWebpageShare(link: String, title: String, desc: String, imgUrl: String, scene: Int) {
    try {
        val webpage = WXWebpageObject()
        webpage.webpageUrl = link

        val msg = WXMediaMessage(webpage)
        msg.title = title
        msg.description = desc

        // A malformed URL throws here, outside the inner try, so it ends in the failure toast
        // instead of the icon fallback.
        val url = URL(imgUrl)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"

        var bmp: Bitmap?

        try {
            bmp = BitmapFactory.decodeStream(conn.inputStream)

            if (bmp == null) {
                throw Exception("$imgUrl 不是一个图像")
            }
        } catch (ex: Exception) {
            // Fall back to the app icon as thumbnail
            bmp = BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher)
        } finally {
            conn.disconnect()
        }

        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect.
        bmp?.compress(Bitmap.CompressFormat.PNG, 100, baos)

        msg.thumbData = baos.toByteArray()

        baos.close()

        val req = SendMessageToWX.Req()
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        req.scene = scene
        wxApi.sendReq(req)
    } catch (ex: Exception) {
        // The toast is posted to the UI thread, so this function can be called from a background
        // thread.
        runOnUiThread { Toaster.show("分享失败：${ex.message}") }
    }
}
