/*
 * Single-method listener that receives the list of AlarmModel vibration alarms.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.AlarmModel

interface VibrateAlarmsCallback {
    fun onVibrateAlarms(alarms: List<AlarmModel>)
}
