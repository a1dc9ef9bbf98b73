/*
 * Cycles the call button label every 500 ms until the coroutine is cancelled.
 */
package xyz.zalberel.main

import android.widget.Button
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.animateCallingText(buttonAcceptCalling: Button) {
    var i = 0

    while (isActive) {
        delay(500)
        buttonAcceptCalling.text = "您有来电，请接听" + (" .".repeat(i++)) + " "
        // i takes the values 0, 1, 2, 3 and then wraps, so the label shows zero to three " ."
        // groups.
        i %= 4
    }
}
