/*
 * Calls connect on the activity's websocket every 3 seconds until the coroutine is cancelled.
 */
package xyz.zalberel.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.connectWebsocketLoop(activity: MainActivity) {
    while (isActive) {
        activity.websocket!!.connect()
        delay(3000)
    }
}
