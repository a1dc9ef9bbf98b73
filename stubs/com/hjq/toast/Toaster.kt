// Stand-in for the Toaster library (com.hjq.toast), which no registry reachable here serves: only
// the members this app calls. show() displays a real android.widget.Toast for as long as the
// strategy given to init() says.
package com.hjq.toast

import android.app.Application
import android.widget.Toast

open class ToastStrategy {
    /** Long texts get the long duration unless a subclass decides otherwise. */
    open fun getToastDuration(text: CharSequence): Int {
        return if (text.length > 20) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    }
}

object Toaster {
    private lateinit var application: Application
    private var strategy = ToastStrategy()

    fun init(application: Application, strategy: ToastStrategy) {
        this.application = application
        this.strategy = strategy
    }

    fun show(text: CharSequence) {
        Toast.makeText(application, text, strategy.getToastDuration(text)).show()
    }
}
