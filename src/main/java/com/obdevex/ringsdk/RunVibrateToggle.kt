/*
 * Inserts vibrate toggle models inside runIo and passes the Boolean from insertVibrateToggles to
 * the callback.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.VibrateToggleModel
import com.obdevex.ringsdk.callback.BCallback
import com.android.ktx.coroutinescope.Ktx.runIo

internal suspend fun runVibrateToggle(callback: BCallback, list: List<VibrateToggleModel>) {
    val result = runIo {
        insertVibrateToggles(list);
    }
    // await suspends until the insert completes, so the callback gets the finished result.
    callback.result(result.await());
}
