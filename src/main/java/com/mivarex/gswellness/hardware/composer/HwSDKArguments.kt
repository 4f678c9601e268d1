/*
 * Extension overloads on IHwSDK that unpack a channel argument map into the typed call each one
 * wraps. The casts throw when a key is missing or holds another type, instead of returning false.
 */
package com.mivarex.gswellness.hardware.composer

import com.mivarex.gswellness.hardware.composer.base.IHwSDK
import com.mivarex.gswellness.hardware.composer.constants.TouchVideoOpMode
import com.mivarex.gswellness.hardware.composer.model.DeviceTouchState
import com.mivarex.gswellness.hardware.composer.model.OtaUpgradeInfo
import com.mivarex.gswellness.hardware.composer.model.UserData

// The channel's argument maps, read into the typed values that IHwSDK takes.

suspend fun IHwSDK.boundDevice(args: Map<String, Any>) = boundDevice(args["macAddress"] as String)

fun IHwSDK.removeBoundDevice(args: Map<String, Any>) = removeBoundDevice(args["macAddress"] as String)

suspend fun IHwSDK.setUserProfile(args: Map<String, Any>) = setUserProfile(UserData.fromMap(args))

/**
 * touchSwitch and touchMode must both be present as Int values.
 */
suspend fun IHwSDK.setTouchState(args: Map<String, Any>) =
    setTouchState(DeviceTouchState(args["touchSwitch"] as Int, args["touchMode"] as Int))

suspend fun IHwSDK.otaUpgrade(args: Map<String, Any>) = otaUpgrade(OtaUpgradeInfo.fromMap(args))

suspend fun IHwSDK.setTouchVideoOpMode(args: Map<String, Any>) =
    setTouchVideoOpMode(TouchVideoOpMode.findByValue(args["opMode"] as Int))
