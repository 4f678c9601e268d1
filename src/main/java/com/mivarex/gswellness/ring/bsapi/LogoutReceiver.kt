/*
 * Handles a logout broadcast. When the Flutter plugin instance exists, the logout goes to it;
 * otherwise the stored user profile is removed from Flutter's shared preferences directly.
 */
package com.mivarex.gswellness.ring.bsapi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.mivarex.gswellness.ring.plugin.BmsPlugin
import com.blankj.utilcode.util.SPUtils

class LogoutReceiver: BroadcastReceiver() {

    private val tag = "LogoutReceiver"
    private val flutterSpName = "FlutterSharedPreferences"
    /**
     * Flutter's shared_preferences plugin stores keys with a "flutter." prefix in this preferences
     * file.
     */
    private val flutterSpKeyUserProfile = "flutter.user_profile"

    override fun onReceive(context: Context?, intent: Intent?) {
        if(BmsPlugin.instance == null) {
            Log.d(tag, "remove sp user file")
            SPUtils.getInstance(flutterSpName).remove(flutterSpKeyUserProfile)
        } else {
            Log.d(tag, "flutter request logout")
            BmsPlugin.instance!!.onAccountLogout()
        }
    }
}
