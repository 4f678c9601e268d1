package com.mivarex.gswellness.hardware.composer.huadu

import com.meltelio.sdk.ble.keepfit.service.BluetoothLeService

/**
 * The app's keepfit BLE service, bound by HuaDuSDKImpl; the actions are those HDActionReceiver
 * handles.
 */
class HDBleService : BluetoothLeService() {
    companion object {
        const val ECG_SWITCH = "demoACTION_ECG_SWITCH"
        const val FACTORYMODE_TEST_SWITCH = "demoACTION_FACTORYMODE_TEST_SWITCH"
    }
}
