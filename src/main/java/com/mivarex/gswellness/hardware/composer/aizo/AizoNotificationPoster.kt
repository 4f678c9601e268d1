/*
 * Forwards synced ring data to the notification sender held by HwDispatcher, with one method per
 * record kind. Each method puts the sync time and its list in a map, turns the map into JSON with
 * GsonUtils, and sends it under an event name that starts with aizo_ and names the kind.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.huadu.model.HDHrRecord
import com.mivarex.gswellness.hardware.composer.huadu.model.HDStepRecord
import com.mivarex.gswellness.hardware.composer.huadu.model.HDTempRecord
import com.mivarex.gswellness.hardware.composer.utils.GsonUtils
import com.obdevex.ringsdk.bean.HealthDataBean
import com.obdevex.ringsdk.bean.SleepRecord

class AizoNotificationPoster {

    companion object {
        /**
         * One shared instance, built on first access; by default, lazy synchronizes that creation
         * across threads.
         */
        val instance by lazy { AizoNotificationPoster() }
    }

    fun onSyncStepRecord(dateTime: Long, list: List<HDStepRecord>) {
        HwDispatcher.instance().notificationSender().notify("aizo_onSyncStepRecord", GsonUtils.toJson(
            mutableMapOf<String, Any>().apply {
                this["dateTime"] = dateTime
                this["record"] = list
            }
        ))
    }

    /**
     * Sleep and health records are sent as the SDK's own bean types, so their JSON fields follow
     * those classes.
     */
    fun onSyncSleepRecord(dateTime: Long, list: List<SleepRecord>) {
        HwDispatcher.instance().notificationSender().notify("aizo_onSyncSleepRecord", GsonUtils.toJson(
            mutableMapOf<String, Any>().apply {
                this["dateTime"] = dateTime
                this["record"] = list
            }
        ))
    }

    fun onSyncHrRecord(dateTime: Long, list: List<HDHrRecord>) {
        HwDispatcher.instance().notificationSender().notify("aizo_onSyncHrRecord", GsonUtils.toJson(
            mutableMapOf<String, Any>().apply {
                this["dateTime"] = dateTime
                this["record"] = list
            }
        ))
    }

    fun onSyncTempRecord(dateTime: Long, list: List<HDTempRecord>) {
        HwDispatcher.instance().notificationSender().notify("aizo_onSyncTempRecord", GsonUtils.toJson(
            mutableMapOf<String, Any>().apply {
                this["dateTime"] = dateTime
                this["record"] = list
            }
        ))
    }

    /**
     * An empty list still sends a notification, with record serialized as an empty JSON array.
     */
    fun onSyncHealthRecord(dateTime: Long, list: List<HealthDataBean>) {
        HwDispatcher.instance().notificationSender().notify("aizo_onSyncHealthRecord", GsonUtils.toJson(
            mutableMapOf<String, Any>().apply {
                this["dateTime"] = dateTime
                this["record"] = list
            }
        ))
    }

}
