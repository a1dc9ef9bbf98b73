/*
 * Sets up preferences at startup. It can start and bind the voice calling service once on request,
 * then send the service a heartbeat transaction at a fixed interval from a background coroutine.
 * As its IVoiceCalling role, it exposes the bound binder and asks the service for its process id
 * over a synchronous binder transaction. Until the connection arrives, both return empty results.
 */
package xyz.zalberel.main

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MyApplication : Application(), IVoiceCalling {
    var voiceCallingServiceBinder: IBinder? = null
    /**
     * This is set before the bind call, so later calls return at once even if the connection never
     * arrives.
     */
    var voiceCallingServiceStarted: Boolean = false

    override fun onCreate() {
        super.onCreate()

        // The Preferences object is created for its side effects and is not kept.
        Preferences(this)
    }

    override fun onTerminate() {
        super.onTerminate()
    }

    fun startVoiceCallingService() {
        if (!voiceCallingServiceStarted) {
            voiceCallingServiceStarted = true

            val intent = Intent(this, VoiceCallingService::class.java)
            startService(intent)

            bindService(intent, object: ServiceConnection {
                override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
                    voiceCallingServiceBinder = binder

                    // Periodic heartbeat to the voice calling service
                    GlobalScope.launch(Dispatchers.IO) {
                        try {
                            val data: Parcel = Parcel.obtain()
                            val reply: Parcel = Parcel.obtain()

                            // The first heartbeat goes out one interval after connecting. The loop
                            // only stops when an exception is thrown, and that exception is
                            // swallowed.
                            delay(VoiceCallingBinder.HEARTBEAT_INTERVAL)
                            while (true) {
                                // The same empty data and reply parcels are reused for every
                                // heartbeat.
                                voiceCallingServiceBinder?.transact(VoiceCallingBinder.HEARTBEAT_SIGNAL, data, reply, 0)
                                delay(VoiceCallingBinder.HEARTBEAT_INTERVAL)
                            }
                        } catch (ex: Exception) {}
                    }
                }
                override fun onServiceDisconnected(componentName: ComponentName) {}
            }, BIND_AUTO_CREATE)
        }
    }

    override fun asBinder(): IBinder? {
        return voiceCallingServiceBinder
    }

    /**
     * Returns 0 before the service has connected. Otherwise it reads the int the service writes
     * into the reply.
     */
    override fun getServicePid(): Int {
        return if (voiceCallingServiceBinder == null) {
            0
        } else {
            val data: Parcel = Parcel.obtain()
            val reply: Parcel = Parcel.obtain()

            // Flags 0 makes this a blocking call that waits for the reply before readInt runs.
            voiceCallingServiceBinder?.transact(VoiceCallingBinder.GET_SERVICE_PID, data, reply, 0)

            val pid = reply.readInt()
            data.recycle()
            reply.recycle()
            pid
        }
    }
}
