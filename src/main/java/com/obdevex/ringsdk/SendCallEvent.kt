/*
 * Forwards an integer call event type unchanged to VibrateManager.callEvent.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.vibrate.VibrateManager

internal suspend fun sendCallEvent(eventType: Int) {
    VibrateManager.callEvent(eventType)
}
