/*
 * Wraps one lazily built account API object that app registration and login share, plus a
 * content-provider read of the signed-in profile. registerToShark and bsLogin both call
 * initSharkApi first, so whichever runs first builds mSharkApi with its context, and later calls
 * reuse it. getSystemAccountInfo works on its own and turns the first provider row into a JSON
 * string.
 */
package com.mivarex.gswellness.ring.plugin

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.mivarex.bsaccount.oauthsdk.model.BSApiConfig
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd
import com.mivarex.bsaccount.oauthsdk.openapi.BSAccountApiFactory
import com.mivarex.bsaccount.oauthsdk.openapi.IBSAPI
import com.mivarex.gswellness.ring.Constant
import com.google.gson.JsonObject

class BsAccountHelper private constructor() {
    companion object {
        const val TAG = "BsAccountHelper"
        /**
         * Stays null until initSharkApi runs; it is public and mutable, so setting it back to null
         * makes the next call build a new one.
         */
        var mSharkApi: IBSAPI? = null

        fun registerToShark(context: Context) {
            initSharkApi(context)
            // If the factory returned null, the ?. call skips registration without any error.
            mSharkApi?.regApp(Constant.BMS_APPID)
        }

        fun bsLogin(context: Context, state: String) {
            val req = AuthCmd.Req()
            req.scope = "api_base"
            req.redirect_uri = Constant.BMS_REDIRECT_URL

            req.state = state
            req.skip_confirm = true

            initSharkApi(context)

            mSharkApi?.sendReqCmd(req)
        }

        /**
         * Builds the API only while mSharkApi is null, so the config keeps the context from that
         * first call.
         */
        private fun initSharkApi(context: Context) {
            if (mSharkApi == null) {
                mSharkApi = BSAccountApiFactory.createApi(
                    BSApiConfig.Builder()
                        .setAppId(Constant.BMS_APPID)
                        .setContext(context)
                        .setForceWeb(false)
                        .setKeepCookies(false)
                        .build()
                )
            }
        }

        /**
         * Reads the signed-in system account profile and returns it as JSON,
         * or an empty string when nothing is available.
         */
        fun getSystemAccountInfo(context: Context): String {
            var userInfo = ""
            val uri: Uri =
                Uri.parse("content://com.mivarex.bsaccount.sdk.comm.provider/getUserProfile")
            // Only non-empty values are added, so the object stays empty when the provider gives
            // no row, lacks the columns, or holds blank values.
            var userJoData = JsonObject()
            val cursor = context.contentResolver.query(uri, null, null, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    var nickName: String?
                    var avatar: String?
                    var col = cursor.getColumnIndex("nickName")
                    // getColumnIndex returns -1 for a missing column, and that column is skipped
                    // rather than read.
                    if (col >= 0) {
                        nickName = cursor.getString(col)
                        if (!TextUtils.isEmpty(nickName)) {
                            userJoData.addProperty("nickName", nickName)
                        }
                    }
                    col = cursor.getColumnIndex("avatar")
                    if (col >= 0) {
                        avatar = cursor.getString(col)
                        if (!TextUtils.isEmpty(avatar)) {
                            userJoData.addProperty("avatar", avatar)
                        }
                    }
                }
                cursor.close()
            }

            // For example, nickName "A" with an empty avatar gives {"nickName":"A"}, and with
            // neither set the method returns the empty userInfo.
            if (userJoData.size() != 0) {
                userInfo = userJoData.toString()
            }

            return userInfo
        }
    }
}
