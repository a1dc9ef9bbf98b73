/*
 * Gives every toast the short duration, whatever the length of its text.
 */
package xyz.zalberel.main

import android.widget.Toast
import com.hjq.toast.ToastStrategy

class MainActivityToastStrategy: ToastStrategy() {
    override fun getToastDuration(text: CharSequence): Int {
        return Toast.LENGTH_SHORT
    }
}
