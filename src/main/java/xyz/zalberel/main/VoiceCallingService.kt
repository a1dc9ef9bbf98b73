/*
 * Runs as a foreground service. onCreate registers a notification channel and calls
 * startForeground with a fixed notification. Each onBind returns a new VoiceCallingBinder built on
 * the application context, which carries the heartbeat watchdog. The lifecycle callbacks log the
 * process id.
 */
package xyz.zalberel.main

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process
import xyz.zalberel.R

class VoiceCallingService: Service() {
    override fun onCreate() {
        super.onCreate()
        val pid = Process.myPid()
        println("xjx $pid onCreate")

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "voiceCalling"
        val name = "语音呼叫"
        // IMPORTANCE_NONE blocks this channel's notifications from being shown to the user.
        val level = NotificationManager.IMPORTANCE_NONE
        val channel = NotificationChannel(channelId, name, level)
        notificationManager.createNotificationChannel(channel)
        val builder = Notification.Builder(this, channel.id)
        builder.setContentText("语音呼叫通知服务正在运行中...")
        builder.setSmallIcon(R.mipmap.ic_launcher)
        val notification = builder.build()

        // Id 1 identifies the ongoing notification; startForeground rejects an id of 0.
        startForeground(1, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val pid = Process.myPid()
        println("xjx $pid onStartCommand")
        // Returns the base Service result, so restarting after the process is killed follows the
        // framework default.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder {
        val pid = Process.myPid()
        println("xjx $pid onBind")
        return VoiceCallingBinder(applicationContext)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        val pid = Process.myPid()
        println("xjx $pid onDestroy")
    }
}
