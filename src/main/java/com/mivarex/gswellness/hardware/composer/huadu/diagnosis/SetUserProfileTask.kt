/*
 * Sends the user's body profile to the device and reports whether it was accepted. taskStart
 * registers this object under the fixed key set_user, stores the profile in a BleClientOption,
 * then asks the device to set the user info. The device's onSetUserInfo answer unregisters the
 * task and calls back true only for result 1.
 */
package com.mivarex.gswellness.hardware.composer.huadu.diagnosis

import android.util.Log
import com.mivarex.gswellness.hardware.composer.huadu.HDServiceCallbackImpl
import com.mivarex.gswellness.hardware.composer.huadu.RemoteCall
import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.model.UserData
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import com.meltelio.sdk.ble.keepfit.aidl.UserProfile

/**
 * sync user data.
 */
class SetUserProfileTask(
    private val mService: IRemoteService?,
    private val mRemoteCall: RemoteCall,
    private val mServiceCallback: HDServiceCallbackImpl,
    private val callback: (Boolean) -> Unit
): HDServiceCallbackAdapter() {
    companion object {
        private val TAG = SetUserProfileTask::class.simpleName
        const val KEY_SET_USER = "set_user"
    }

    fun taskStart(userData: UserData) {
        Log.e(TAG, "start sync user data")
        mServiceCallback.registerServiceCallback(KEY_SET_USER, this)
        // Missing fields fall back to defaults in this positional order. A UserData with only
        // height 180 gives step goal 10000, height 180, weight 60, stride 50, unit 0, gender 1 and
        // age 24.
        val userProfile = UserProfile(
            userData.stepGoal ?: 10000,
            userData.height ?: 170,
            userData.weight ?: 60,
            userData.stride ?: 50,
            userData.unit ?: 0,
            userData.gender ?: 1,
            userData.age ?: 24
        )
        val clientOption = BleClientOption(userProfile, null, null)
        mRemoteCall.callRemoteSetOption(mService, clientOption)
        // This call receives no profile; the option set on the previous line is the only place the
        // profile is passed, so the two calls must stay in this order.
        mRemoteCall.callRemoteSetUserInfo(mService)
    }

    fun taskEnd() {
        mServiceCallback.unregisterServiceCallback(KEY_SET_USER)
    }

    override fun onSetUserInfo(result: Int) {
        taskEnd()
        if (result == 1) {
            callback(true)
        } else {
            callback(false)
        }
    }

}
