/*
 * Sends a profile update for the blood-glucose user to the remote service and reports the outcome
 * to the callback on the main thread. run first requires a stored user id. It then builds the
 * request from the stored model, token and id plus the constructor values.
 * UpdateBloodGluUserResult runs that request on the IO dispatcher while run waits for it.
 */
package com.obdevex.ringsdk.bloodglu

import com.android.ktx.coroutinescope.Ktx
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.ext.logIx

class UpdateBloodGluUserJob(
    private val age: Int,
    private val gender: Int,
    private val weight: Float,
    private val height: Int,
    private val hasDiabetesFamilyHistory: Boolean,
    private val callback: BCallback,
    private val helper: BloodGluHelper
) {

    suspend fun run() {
        // -1L marks that no user was created, so the job reports failure without making any
        // request.
        if (LocalSave.gluUserId == -1L) {
            //没有创建过血糖用户
            ServiceSdkCommandV2.runMain(CreateUserFailed(callback))
            logIx("please create user first")
            return
        }
        // Gender 1 becomes "F" and any other value becomes "M"; family history is sent as 1 or 0,
        // and high_cholesterol is always 0.
        val dataMap: MutableMap<String, Any?> = mutableMapOf(
            "cmd" to "actxupdateActxaUser",
            "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
            "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
            "key" to BleBloodGluDataUtil.gluModel.authKey,
            "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
            "jwtusertoken" to LocalSave.gluToken,
            "userID" to LocalSave.gluUserId,
            "age" to age,
            "gender" to if (gender == 1) "F" else "M",
            "weight" to weight,
            "height" to height,
            "family_history" to if (hasDiabetesFamilyHistory) 1 else 0,
            "high_cholesterol" to 0
        )
        try {
            val reqResult = Ktx.runIo {
                UpdateBloodGluUserResult(helper, dataMap).run()
            }.await()
            // A null result, meaning every attempt failed, reports failure like an unsuccessful update.
            ServiceSdkCommandV2.runMain(BloodGluHelperUpdateResult(callback, reqResult))
        } catch (e: Exception) {
            // Any exception from the request path is reported with the same failure object used
            // when no user exists.
            ServiceSdkCommandV2.runMain(CreateUserFailed(callback))
        }

    }

}
