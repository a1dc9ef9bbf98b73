/*
 * Launches the websocket connect loop in GlobalScope and stores its Job in the shared reference.
 * Each invoke overwrites the Job stored before.
 */
package xyz.zalberel.main

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class WebsocketConnectFun(private val connectJob: Ref.ObjectRef<Job>, private val activity: MainActivity): () -> Unit {
    override fun invoke() {
        connectJob.element = GlobalScope.launch {
            connectWebsocketLoop(activity)
        }
    }
}
