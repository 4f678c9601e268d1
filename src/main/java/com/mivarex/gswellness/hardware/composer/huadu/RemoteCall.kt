/*
 * Wraps calls on an IRemoteService binder so that callers get a plain result instead of a
 * RemoteException. Most methods follow one pattern. If the service reference is null, they log
 * that it is not available and return a fallback; otherwise they make one service call. A
 * RemoteException is caught, printed and logged, and then the same fallback is returned. Fallbacks
 * are false for Boolean methods, 0 for Int methods and an empty string for the connected-device
 * query, so callers cannot tell a null service from a failed call. The service is passed in on
 * every call rather than held by the class.
 */
package com.mivarex.gswellness.hardware.composer.huadu

import android.content.Context
import android.os.RemoteException
import android.util.Log
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService

class RemoteCall(private val mContext: Context) {
    /**
     * Used as the log tag for every error message in this class.
     */
    private val TAG = "RemoteCall"

    /**
     * Passes true to scanDevice, and callRemoteStopScanDevice sends false to the same method, so
     * true here only means the request did not throw.
     */
    fun callRemoteScanDevice(mService: IRemoteService?): Boolean {
        if (mService != null) {
            try {
                mService.scanDevice(true)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    fun callRemoteStopScanDevice(mService: IRemoteService?): Boolean {
        if (mService != null) {
            try {
                mService.scanDevice(false)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    /**
     * Returns the service's own isConnectBt answer, and false is also what a null service or a
     * failed call yields, so false does not prove a disconnected state.
     */
    fun callRemoteIsConnected(mService: IRemoteService?): Boolean {
        if (mService != null) {
            try {
                return mService.isConnectBt()
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    /**
     * An empty result is ambiguous: it may come from getConnectedDevice itself, or from a null
     * service or a RemoteException.
     */
    fun callRemoteGetConnectedDevice(mService: IRemoteService?): String {
        if (mService != null) {
            try {
                return mService.getConnectedDevice()
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return ""
    }

    fun callRemoteConnect(
        mService: IRemoteService?,
        name: String,
        mac: String?
    ): Boolean {
        // The mac check runs before the service check, so a null or empty mac returns false even
        // when the service is available; name is never validated.
        if (mac.isNullOrEmpty()) {
            Log.e(TAG, "ble device mac address is not correctly!")
            return false
        }
        if (mService != null) {
            try {
                mService.connectBt(name, mac)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    fun callRemoteDisconnect(mService: IRemoteService?): Boolean {
        if (mService != null) {
            try {
                // Always passes true to disconnectBt, and callers cannot choose the other value
                // through this wrapper.
                mService.disconnectBt(true)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    /**
     * Returns isAuthrize's value unchanged, but 0 is also the fallback for a null service or a
     * failed call, so a caller that compares against 0 treats those cases alike.
     */
    fun callRemoteIsAuthorize(mService: IRemoteService?): Int {
        if (mService != null) {
            try {
                return mService.isAuthrize()
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return 0
    }

    /**
     * opt is handed to setOption as is, without any check of its fields.
     */
    fun callRemoteSetOption(mService: IRemoteService?, opt: BleClientOption): Boolean {
        if (mService != null) {
            try {
                mService.setOption(opt)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    /**
     * As with the authorize query, 0 is both a possible service answer and the failure fallback.
     */
    fun callRemoteSetUserInfo(mService: IRemoteService?): Int {
        if (mService != null) {
            try {
                return mService.setUserInfo()
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return 0
    }

    /**
     * Unlike its neighbours, this method has no return value, so callers get no sign of whether
     * the call reached the service or failed.
     */
    fun callRemoteGetDeviceBattery(mService: IRemoteService?) {
        if (mService != null) {
            try {
                mService.getDeviceBatery()
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
    }

    fun callRemoteGetDeviceInfo(mService: IRemoteService?): Boolean {
        if (mService != null) {
            try {
                mService.getDeviceInfo()
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    /**
     * Returns true once getCurSportData returns without throwing, not when any data has been
     * received.
     */
    fun callGetCurSportData(mService: IRemoteService?): Boolean {
        if (mService != null) {
            try {
                mService.getCurSportData()
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    /**
     * When callers omit them, seconds defaults to 60 and mode to 0, and all three values go to
     * setHeartRateMode unchanged.
     */
    fun callRemoteSetHeartRateMode(
        mService: IRemoteService?,
        enable: Boolean,
        seconds: Int = 60,
        mode: Int = 0
    ): Boolean {
        if (mService != null) {
            try {
                mService.setHeartRateMode(enable, seconds, mode)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    fun callRemoteOpenBlood(
        mService: IRemoteService?,
        enable: Boolean
    ): Boolean {
        if (mService != null) {
            try {
                // enable is forwarded to setBloodPressureMode, and true only means the call did
                // not throw.
                mService.setBloodPressureMode(enable)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    /**
     * Only enable and monitorTime come from the caller, with monitorTime defaulting to 15; the
     * other five arguments to setAutoHeartMode are fixed in the call below.
     */
    fun callRemoteSetAutoHeartMode(
        mService: IRemoteService?,
        enable: Boolean,
        monitorTime: Int = 15
    ): Boolean {
        if (mService != null) {
            try {
                mService.setAutoHeartMode(
                    enable,
                    0,
                    0,
                    23,
                    59,
                    monitorTime,
                    2
                )
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    /**
     * type and day go to getDataByDay without range checks, and a true result means only that the
     * request was issued.
     */
    fun callRemoteGetData(
        mService: IRemoteService?,
        type: Int,
        day: Int
    ): Boolean {
        if (mService != null) {
            try {
                mService.getDataByDay(type, day)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    fun callRemoteSetphoto(
        mService: IRemoteService?,
        enable: Boolean
    ): Boolean {
        if (mService != null) {
            try {
                // enable is forwarded to setPhontMode unchanged.
                mService.setPhontMode(enable)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    /**
     * These three public methods differ only in the value handed to callRemoteSetDeviceMode: 1
     * here, 3 for callRemoteReboot and 4 for callRemoteFactoryReset.
     */
    fun callRemoteOtaUpgrade(mService: IRemoteService?): Boolean {
        return callRemoteSetDeviceMode(mService, 1)
    }

    fun callRemoteReboot(mService: IRemoteService?): Boolean {
        return callRemoteSetDeviceMode(mService, 3)
    }

    fun callRemoteFactoryReset(mService: IRemoteService?): Boolean {
        return callRemoteSetDeviceMode(mService, 4)
    }

    /**
     * setDeviceTime receives no argument from here, so whatever time it applies is not supplied by
     * this wrapper.
     */
    fun callSetDeviceTime(mService: IRemoteService?): Boolean {
        if (mService != null) {
            try {
                mService.setDeviceTime()
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    /**
     * appId is forwarded without checks, so an empty string is passed through as well.
     */
    fun callSetAppId(mService: IRemoteService?, appId: String): Boolean {
        if (mService != null) {
            try {
                mService.setAppId(appId)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    /**
     * Shared by the three device-mode wrappers above, with the same null check and RemoteException
     * handling and false as the fallback.
     */
    private fun callRemoteSetDeviceMode(
        mService: IRemoteService?,
        type: Int
    ): Boolean {
        if (mService != null) {
            try {
                mService.setDeviceMode(type)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    /**
     * autoUpdate is forwarded to getOtaInfo, and true only means the request did not throw.
     */
    fun callGetOtaInfo(mService: IRemoteService?, autoUpdate: Boolean): Boolean {
        if (mService != null) {
            try {
                mService.getOtaInfo(autoUpdate)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }

    fun callStartFileOta(
        mService: IRemoteService?,
        filePath: String
    ): Boolean {
        if (mService != null) {
            try {
                // The first argument is fixed at 1, and filePath is not checked for emptiness or
                // existence before it is handed over.
                mService.startFileOta(1, filePath)
                return true
            } catch (e: RemoteException) {
                e.printStackTrace()
                Log.e(TAG, "Remote call error!")
            }
        } else {
            Log.e(TAG, "Service is not available yet!")
        }
        return false
    }
}
