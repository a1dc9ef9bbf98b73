/*
 * Rescales an activity's and its application's display metrics to a fixed dp width, and shows a
 * one-button message dialog through the app's own AlertDialog builder.
 */
package xyz.zalberel.main.misc

import android.app.Activity
import android.content.DialogInterface
import android.util.DisplayMetrics
import xyz.zalberel.main.AlertDialog

object Helper {
    /** Rescales the display metrics so that the screen width spans [dpWidth] dp. */
    @Suppress("DEPRECATION")
    fun setCustomDensity(activity: Activity, dpWidth: Int) {
        val applicationDisplayMetrics = activity.application.resources.displayMetrics
        // Pixels per dp so the width spans dpWidth: 1080 px wide at 360 dp gives density 3.0 and
        // densityDpi 480.
        val density = applicationDisplayMetrics.widthPixels.toFloat() / dpWidth.toFloat()
        val densityDpi = (160 * density).toInt()

        val activityDisplayMetrics = activity.resources.displayMetrics

        // Application metrics are written first and the activity's are copied from them, so both
        // report the same values.
        applicationDisplayMetrics.density = density
        applicationDisplayMetrics.scaledDensity = density
        applicationDisplayMetrics.densityDpi = densityDpi
        applicationDisplayMetrics.xdpi = densityDpi.toFloat()
        applicationDisplayMetrics.ydpi = applicationDisplayMetrics.xdpi

        activityDisplayMetrics.density = applicationDisplayMetrics.density
        activityDisplayMetrics.scaledDensity = applicationDisplayMetrics.scaledDensity
        activityDisplayMetrics.densityDpi = applicationDisplayMetrics.densityDpi
        activityDisplayMetrics.xdpi = applicationDisplayMetrics.xdpi
        activityDisplayMetrics.ydpi = applicationDisplayMetrics.ydpi
    }

    fun setCustomDensity(activity: Activity) = setCustomDensity(activity, 360)

    fun alert(activity: Activity?, message: String, clickListener: DialogInterface.OnClickListener?) {
        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle("消息提示")
        // Removes every 。！？ anywhere in the text, then appends one ！, so "保存成功。" becomes "保存成功！".
        dialog.setMessage(message.replace("[。！？]".toRegex(), "") + "！")
        // With no listener given, the close button gets one that does nothing.
        dialog.setPositiveButton("关闭", clickListener ?: DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> })
        dialog.show()
    }

    fun alert(activity: Activity?, message: String) = alert(activity, message, null)
}
