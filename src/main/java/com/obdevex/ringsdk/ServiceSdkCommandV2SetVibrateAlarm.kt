/*
 * Passes an AlarmModel to VibrateManager.setAlarm inside runIo, waits for it, and reports the
 * returned result to the BCallback.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.AlarmModel
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.vibrate.VibrateManager
import com.android.ktx.coroutinescope.Ktx.runIo

suspend fun setVibrateAlarm(callback: BCallback, alarm: AlarmModel) {
    val result = runIo {
        VibrateManager.setAlarm(alarm)
    }.await()
    // The callback is invoked directly, not wrapped in runMain as setGluUserid does.
    callback.result(result)
}
