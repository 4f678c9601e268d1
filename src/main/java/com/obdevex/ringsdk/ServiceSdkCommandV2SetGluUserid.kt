/*
 * Stores a blood glucose user id via BloodGluManager and posts the returned result to the callback
 * through ServiceSdkCommandV2.runMain.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bloodglu.BloodGluManager
import com.obdevex.ringsdk.callback.BCallback

suspend fun setGluUserid( userid: Long, callback: BCallback) {
    val result = BloodGluManager.setGluUserid(userid)
    ServiceSdkCommandV2.runMain {
        callback.result(result)
    }
}
