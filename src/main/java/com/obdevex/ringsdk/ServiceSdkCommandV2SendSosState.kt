/*
 * A callable holder that delivers its stored DeviceSos to whichever DeviceSosCallback it is
 * invoked with.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.callback.DeviceSosCallback
import com.obdevex.ringsdk.sos.DeviceSos

class ServiceSdkCommandV2SendSosState(private val bean: DeviceSos) : (DeviceSosCallback) -> Unit {
    override fun invoke(it: DeviceSosCallback) {
        it.deviceSos(bean)
    }
}
