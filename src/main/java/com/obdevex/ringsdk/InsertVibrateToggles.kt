/*
 * Hands vibrate toggle models to VibrateManager.insert and returns its Boolean result.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.VibrateToggleModel
import com.obdevex.ringsdk.vibrate.VibrateManager

internal suspend fun insertVibrateToggles(list: List<VibrateToggleModel>): Boolean {
    // toMutableList builds a new list, so insert never gets the caller's list itself.
    return VibrateManager.insert(list.toMutableList());
}
