/*
 * A callable holder that delivers its stored PowerState to whichever PowerStateCallback it is
 * invoked with.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.battery.PowerState
import com.obdevex.ringsdk.callback.PowerStateCallback

class ServiceSdkCommandV2SendPowerState(private val bean: PowerState) : (PowerStateCallback) -> Unit{
    override fun invoke(it: PowerStateCallback) {
        it.PowerState(bean)
    }
}
