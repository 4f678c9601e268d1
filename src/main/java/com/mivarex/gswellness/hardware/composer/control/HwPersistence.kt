/*
 * A process-wide singleton, reached through instance(), that reads and writes one private
 * SharedPreferences file. initialize must run before any encode, decode or remove call, because
 * prefs is lateinit and throws if touched earlier. Writes use apply: the value is visible to reads
 * at once, and the disk write happens in the background.
 */
package com.mivarex.gswellness.hardware.composer.control

import android.content.Context
import android.content.SharedPreferences

/**
 * The key-value store of hardware_composer (the saved device and settings), on SharedPreferences.
 */
class HwPersistence private constructor() {

    private lateinit var prefs: SharedPreferences

    fun initialize(context: Context) {
        prefs = context.getSharedPreferences("hardware_composer", Context.MODE_PRIVATE)
    }

    fun encodeString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun decodeString(key: String): String? = prefs.getString(key, null)

    fun encodeInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    /**
     * A missing key reads as 0, the same as a stored 0.
     */
    fun decodeInt(key: String): Int = prefs.getInt(key, 0)

    fun remove(key: String) = prefs.edit().remove(key).apply()

    companion object {
        private val INSTANCE = HwPersistence()

        @JvmStatic
        fun instance(): HwPersistence = INSTANCE
    }
}
