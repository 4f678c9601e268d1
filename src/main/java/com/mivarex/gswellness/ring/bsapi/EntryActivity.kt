/*
 * Receives the result of a BS account sign-in by handing the incoming intent to the shared API,
 * with this activity as the handler. If mSharkApi is null, the intent is not handled. A successful
 * response passes its token to BmsPlugin. Every path through onResp, including a null response,
 * finishes the activity.
 */
package com.mivarex.gswellness.ring.bsapi

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.mivarex.bsaccount.oauthsdk.model.BaseReqCmd
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd
import com.mivarex.bsaccount.oauthsdk.openapi.IBSAPICmdHandler
import com.mivarex.gswellness.ring.plugin.BmsPlugin
import com.mivarex.gswellness.ring.plugin.BsAccountHelper
import com.blankj.utilcode.util.LogUtils

class EntryActivity: Activity(), IBSAPICmdHandler {

    private val TAG: String = "EntryActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BsAccountHelper.mSharkApi?.handleIntent(this.intent, this)
    }

    override fun onResp(resp: BaseRespCmd?) {
        Log.i(TAG, "onResp: $resp --${resp?.errCode}")
        resp?.apply {
            when (this.errCode) {
                // cancelled by the user
                -1 -> {
                    LogUtils.i(TAG, "login cancel")
                    finish()
                }
                // authorized
                0 -> {
                    // Code 0 is taken to be an authorization reply, and a response of another type
                    // would throw ClassCastException here.
                    val resp: AuthCmd.Resp = this as AuthCmd.Resp
                    val token = resp.token
                    Log.i(TAG, "on code auth ok")
                    BmsPlugin.getInstance(this@EntryActivity).onAccountLoginResult(token)
                    finish()
                }
                else -> {
                    // Any code other than -1 or 0 is logged and dropped without telling BmsPlugin.
                    Log.i(TAG, "no handle exception")
                    finish()
                }

            }
        }?: run {
            Log.w(TAG, "invalid resp")
            finish()
        }

    }

    override fun onReq(req: BaseReqCmd?) {
        Log.i(TAG, "onReq")
    }
}
