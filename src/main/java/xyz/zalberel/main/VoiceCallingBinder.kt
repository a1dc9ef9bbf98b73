/*
 * Answers two transaction codes from a bound client: one returns this process's id, the other
 * records a heartbeat. The first heartbeat starts a watchdog coroutine that relaunches
 * MainActivity whenever two intervals pass without a fresh heartbeat.
 */
package xyz.zalberel.main

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Process
import android.os.RemoteException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date

class VoiceCallingBinder(val applicationContext: Context): IVoiceCalling.Stub() {
    /**
     * Epoch milliseconds of the latest heartbeat; 0 means none has arrived and no watchdog is
     * running.
     */
    var lastHeartbeatSignalTime: Long = 0

    companion object {
        val HEARTBEAT_INTERVAL: Long = 10 * 1000

        // Transaction codes
        val GET_SERVICE_PID: Int = 1
        val HEARTBEAT_SIGNAL: Int = 2
    }

    override fun getServicePid(): Int {
        return Process.myPid()
    }

    @Throws(RemoteException::class)
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == GET_SERVICE_PID) {
            reply?.writeInt(servicePid)
            return true
        } else if (code == HEARTBEAT_SIGNAL) {
            if (lastHeartbeatSignalTime == 0L) {
                // On the first heartbeat, start a watchdog that relaunches the activity when heartbeats stop
                GlobalScope.launch {
                    while (true) {
                        delay(HEARTBEAT_INTERVAL)
                        // Example: a last heartbeat at t=100 s and a check at t=120 s give 20 000
                        // ≥ 20 000, so the activity restarts. The loop never exits, so it retries
                        // every 10 s until heartbeats resume.
                        if (Date().time - lastHeartbeatSignalTime >= 2 * HEARTBEAT_INTERVAL) {
                            try {
                                val intent = Intent()
                                val packageName = "xyz.zalberel.webappshell.flfww"
                                val activityName = "xyz.zalberel.main.MainActivity"
                                intent.setClassName(packageName, activityName)
                                // NEW_TASK is needed because the application context is not an
                                // activity.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                applicationContext.startActivity(intent)
                            } catch (ex: Exception) {
                                println("xjx restart exception " + ex.message)
                            }
                            println("xjx restart activity")
                        }
                    }
                }
            }

            // This is set after the launch, but the coroutine sleeps first, so its first check
            // sees this timestamp.
            lastHeartbeatSignalTime = Date().time
            return true
        }
        return super.onTransact(code, data, reply, flags)
    }
}
