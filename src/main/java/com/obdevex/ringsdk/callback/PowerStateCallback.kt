/*
 * Receives a battery power state through a method named PowerState.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.battery.PowerState

interface PowerStateCallback {
    fun PowerState(state: PowerState)
}
