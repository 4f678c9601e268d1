/*
 * Keeps one PushClient registered under the app id and package name, then binds or unbinds an
 * account on it. initPush must run first, because until mPushClient is set the ?. calls make
 * setAccount and unSetAccount do nothing.
 */
package com.mivarex.gswellness.ring.plugin

import android.content.Context
import android.util.Log
import com.mivarex.gswellness.ring.Constant
import com.mivarex.push.library.client.PushClient

class BsPushHelper private constructor() {
    companion object {
        private const val TAG = "BsPushHelper"
        var mPushClient: PushClient? = null

        fun initPush(context: Context) {
            mPushClient = PushClient()
            mPushClient?.register(context.applicationContext, Constant.BMS_APPID, context.packageName)
            Log.i("getAppId:", Constant.BMS_APPID)
        }

        fun setAccount(context: Context, account: String) {
            mPushClient?.setAccount(context, account)
        }

        fun unSetAccount(context: Context, account: String) {
            mPushClient?.unSetAccount(context, account)
        }
    }
}
