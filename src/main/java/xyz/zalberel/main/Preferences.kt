/*
 * Wraps one private SharedPreferences file as string storage. Each new instance replaces the
 * companion's instance, so reading instance before any construction throws.
 */
package xyz.zalberel.main

import android.content.Context
import android.content.SharedPreferences

class Preferences(val context: Context) {
    lateinit var preferences: SharedPreferences

    init {
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

        instance = this
    }

    fun readItem(name: String): String {
        // An absent key yields "0", so the !! cannot fail on a missing entry.
        return preferences.getString(name, "0")!!
    }

    fun writeItem(name: String, value: String) {
        val editor = preferences.edit()
        editor.putString(name, value)
        // apply updates memory at once and writes to disk in the background.
        editor.apply()
    }

    fun removeItem(name: String) {
        val editor = preferences.edit()
        editor.remove(name)
        editor.apply()
    }

    companion object {
        lateinit var instance: Preferences
    }
}
