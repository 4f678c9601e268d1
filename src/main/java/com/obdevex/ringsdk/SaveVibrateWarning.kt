/*
 * Hands a vibrate warning model to VibrateManager.warningSet and returns its Boolean result.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.VibrateWainingModel
import com.obdevex.ringsdk.vibrate.VibrateManager

internal suspend fun saveVibrateWarning(model: VibrateWainingModel): Boolean {
    return VibrateManager.warningSet(model);
}
