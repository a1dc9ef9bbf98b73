/*
 * Shows platform alert dialogs that the back key and outside taps cannot dismiss, with fixed
 * button colors. The companion holds one shared context, and alert builds its dialogs from that
 * context, so init must run before alert is used.
 */
package xyz.zalberel.main

import android.content.Context
import android.content.DialogInterface

class AlertDialog(context: Context): android.app.AlertDialog(context) {
    class Builder(context: Context?): android.app.AlertDialog.Builder(context) {
        override fun show(): android.app.AlertDialog {
            val dialog = super.show()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            // getButton only returns the buttons once the dialog is shown, so the coloring has to
            // come after super.show.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF4183C4.toInt())
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(0xFF000000.toInt())
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFFFF7700.toInt())

            return dialog
        }
    }

    companion object {
        var context: Context? = null

        fun init(_context: Context) {
            context = _context
        }

        /**
         * Shows a dialog with a single positive button, which calls onClick if one is given.
         */
        fun alert(message: CharSequence, title: CharSequence="消息提示", onClick: (() -> Unit)?=null) {
            val builder = Builder(context)

            builder.setTitle(title)
            builder.setMessage(message)
            builder.setPositiveButton("确定") { _, _ ->
                onClick?.invoke()
            }

            builder.show()
        }
    }
}
