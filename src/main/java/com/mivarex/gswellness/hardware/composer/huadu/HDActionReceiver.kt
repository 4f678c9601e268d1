/*
 * Routes app-internal broadcast actions either to the remote service or to classic Bluetooth
 * bonding, matching action names case-insensitively. ECG, factory-test and dial-info requests are
 * forwarded to mService when it is non-null and only logged otherwise. A RemoteException is
 * printed and not rethrown. Bond requests call HDSysUtils.boundDeviceAPI directly, and a retry
 * request schedules a chain of delayed attempts on the main thread.
 */
package com.mivarex.gswellness.hardware.composer.huadu

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log

import com.mivarex.gswellness.hardware.composer.huadu.utils.HDSysUtils
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService

class HDActionReceiver(private val mService: IRemoteService?) : BroadcastReceiver() {
    private val TAG = HDActionReceiver::class.simpleName

    /**
     * Posts one bond attempt to the main looper after 100 ms and logs its result. While leftTimes
     * is above zero it then schedules the next attempt, so a start value of 10 gives 11 attempts
     * about 100 ms apart. Attempts go on whatever each result is.
     */
    private fun tryBondDevice(bd: BluetoothDevice, leftTimes: Int) {
        Handler(Looper.getMainLooper()).postDelayed({
            val result = HDSysUtils.boundDeviceAPI(bd)
            Log.i(TAG, "create bond device $leftTimes : $result")
            if (leftTimes > 0) {
                tryBondDevice(bd, leftTimes - 1)
            }
        }, 100)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        when {
            action.equals(HDBleService.ECG_SWITCH, true) -> {
                // "state" defaults to false and "mode" to 0 when the extras are absent.
                val state = intent.getBooleanExtra("state", false)
                val mode = intent.getIntExtra("mode", 0)
                try {
                    if (mService != null) {
                        mService.setEcgMode(state, mode)
                    } else {
                        Log.i(TAG, "service null cannot set ecg mode")
                    }
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                return
            }

            action.equals(HDBleService.FACTORYMODE_TEST_SWITCH, true) -> {
                // Here "mode" is a Boolean extra defaulting to false, unlike the Int "mode" read
                // for the ECG action.
                val mode = intent.getBooleanExtra("mode", false)
                try {
                    if (mService != null) {
                        mService.startFactoryTestMode(mode)
                    } else {
                        Log.i(TAG, "service null cannot set start factory mode")
                    }
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                return
            }

            action.equals("demoACTION_NOTIFY_CLASSIC_BT_NEED_CONNECT", true) -> {
                // nothing to do for this action
            }

            action.equals("demoACTION_NOTIFY_CLASSIC_BT_RETRY_BOND", true) -> {
                val deviceMac = intent.getStringExtra("deviceMac")
                // The MAC from the "deviceMac" extra is resolved through the default adapter
                // before the retry chain of 11 attempts starts.
                val bleDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceMac)
                tryBondDevice(bleDevice, 10)
            }

            action.equals("demoACTION_NOTIFY_CLASSIC_BT_CREATE_BOND", true) -> {
                // The device is read as a Parcelable extra under "device" and may be null; it is
                // passed to boundDeviceAPI as it is.
                val device: BluetoothDevice? = intent.getParcelableExtra("device")
                val result = HDSysUtils.boundDeviceAPI(device)
                Log.i(TAG, "create bond device: $result")
            }

            action.equals("demoACTION_REQUEST_DIAL_JSON_CONTENT", true) -> {
                // The "fw" extra is logged and passed to getDialServerInfo; when it is absent, an
                // empty string is sent instead.
                val fw = intent.getStringExtra("fw") ?: ""
                try {
                    Log.i(TAG, "request dial json content: $fw")
                    if (mService != null) {
                        mService.getDialServerInfo(fw)
                    } else {
                        Log.i(TAG, "service null cannot get dial server info")
                    }
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
