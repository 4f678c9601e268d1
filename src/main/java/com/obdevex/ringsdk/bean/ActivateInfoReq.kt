/*
 * Describes a device's activation request. It holds an activation state and time for each of the
 * device, ECG, glucose and mood, which default to "0" and "-1", plus identity and version fields.
 * Being Parcelable and Serializable, it can be passed in an Intent or Bundle.
 */
package com.obdevex.ringsdk.bean

import android.os.Parcelable
import com.obdevex.ringsdk.Constant
import kotlinx.parcelize.Parcelize
import java.io.Serializable

@Parcelize
class ActivateInfoReq(
	var device_activate_state: String = "0",//0：未被激活，1：已被激活，2：切换了用户
	var device_activate_time: String = "-1",//激活时间
	var ecg_activate_state: String = "0",//0：未被激活，1：已被激活，2：切换了用户
	var ecg_activate_time: String = "-1",//激活时间
	var glu_activate_state: String = "0",//0：未被激活，1：已被激活，2：切换了用户
	var glu_activate_time: String = "-1",//激活时间
	var mood_activate_state: String = "0",//0：未被激活，1：已被激活，2：切换了用户
	var mood_activate_time: String = "-1",//激活时间

	var devicetype: Int = Constant.DEVICE_TYPE_SMARTRING,
	var modelname: String = "",
	var sysplatform: String = "",
	var version: String = "",
	var resversion: String = "",
	var bak: String = "",
	var etuiversion: String = "",
	var cusbrandname: String = "",
	var batterycode: String = "",
	var productsn: String = "",
	var devicecid: String = "",
	var appuid: String = "",
	var devicemac: String = ""
) : BaseRequest(), Parcelable, Serializable
