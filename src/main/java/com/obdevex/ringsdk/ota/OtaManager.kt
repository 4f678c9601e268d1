/*
 * Singleton that sends an OTA upgrade to a backend chosen by the connected device's terminal
 * platform. It relays that backend's listener events to the SDK callback on the main thread.
 * startOta stores the callback and then starts the backend. Success or an error calls destroy,
 * which releases the backend, drops the callback and clears the Bluetooth user-intercept flag.
 * Only one callback is held, so a new startOta replaces the earlier one.
 */
package com.obdevex.ringsdk.ota

import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.callback.DeviceOtaResultCallback
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ota.ab_model.ABOtaManager
import com.obdevex.ringsdk.ota.realtel_model.RealTelOtaManager

object OtaManager : BaseManager() {

    private val realTelOtaManager: RealTelOtaManager by lazy { RealTelOtaManager() }
    private val abOtaManager: ABOtaManager by lazy { ABOtaManager() }
    private var mSdkCallback: DeviceOtaResultCallback? = null

    private val otaListener = object : OtaListener {
        override fun otaStart() {}
        override fun onError(errorInt: Int) {
            runMain { mSdkCallback?.onFail(errorInt) }
            destroy()
        }

        override fun connectStatus(connect: Int) {
        }

        override fun onProgress(progress: Int, msg: String) {
            runMain { mSdkCallback?.onProgress(progress) }
        }

        override fun otaSuccess() {
            runMain { mSdkCallback?.onSuccess() }
            destroy()
        }
    }

    /**
     * A null or empty platform goes to RealTel, and so does an "RTL" prefix in any case. An "AB"
     * prefix in any case selects ABOtaManager, so "ab5301" picks it. Any other platform falls back
     * to RealTel.
     */
    private fun getOtaManager(): IOtaManager {
        return when {
            DeviceManager.watchAbout?.terminalPlatform.isNullOrEmpty() -> {
                realTelOtaManager
            }
            DeviceManager.watchAbout?.terminalPlatform!!.startsWith("RTL", true) -> {
                realTelOtaManager
            }
            DeviceManager.watchAbout?.terminalPlatform!!.startsWith("AB", true) -> {
                abOtaManager
            }
            else -> {
                realTelOtaManager
            }
        }
    }


    fun startOta(path: String, callback: DeviceOtaResultCallback) {
        logBx("升级的文件 $path")
        mSdkCallback = callback
        // The OTA type is always passed as 1.
        getOtaManager().startOta(path, 1, otaListener)
    }

    /**
     * getOtaManager runs again here, so the backend released is the one that matches the platform
     * at this moment.
     */
    fun destroy() {
        getOtaManager().otaRelease()
        mSdkCallback = null
        BtHelper.setUserIntercept(false)
    }
}
