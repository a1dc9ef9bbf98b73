package xyz.zalberel.main

import android.content.ComponentName
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/**
 * Starts the app under Robolectric as Android would: `mvn -q test -Dtest=AppStart`.
 * It also does the host's part that Robolectric leaves out: it creates VoiceCallingService and
 * hands its binder to whoever binds it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launch()
        println("Page loaded: ${activity.webView!!.url}")
        println("Bridge: NativeJavascriptApi, version ${bridge(activity).getVersion()}")
    }

    companion object {
        lateinit var service: VoiceCallingService

        fun launch(): MainActivity {
            val application = RuntimeEnvironment.getApplication()
            // Gives Process.myPid() the JVM's own pid. VoiceCallingTest expects the service's pid
            // to equal it and not be 0.
            ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
            // Created before the activity, because the activity's start binds to it.
            service = Robolectric.buildService(VoiceCallingService::class.java).create().get()
            val intent = Intent(application, VoiceCallingService::class.java)
            // Robolectric does not bind services by itself. This maps the intent to the service's
            // binder.
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, ComponentName(application, VoiceCallingService::class.java), service.onBind(intent))
            // setup() runs the activity through create, start and resume.
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        fun bridge(activity: MainActivity): NativeJavascriptApi =
            shadowOf(activity.webView!!).getJavascriptInterface("NativeJavascriptApi") as NativeJavascriptApi
    }
}
