/*
 * Saves a vibrate warning model inside runIo and passes the Boolean from saveVibrateWarning to the
 * callback.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.VibrateWainingModel
import com.obdevex.ringsdk.callback.BCallback
import com.android.ktx.coroutinescope.Ktx.runIo

internal suspend fun runVibrateWarning(callback: BCallback, model: VibrateWainingModel) {

    val result = runIo {
        saveVibrateWarning(model);
    }
    // await suspends until the save completes, so the callback gets the finished result.
    callback.result(result.await());
}
