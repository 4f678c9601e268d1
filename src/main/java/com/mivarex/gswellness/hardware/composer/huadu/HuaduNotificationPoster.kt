/*
 * Turns each batch of synced step, sleep, heart-rate or temperature records into a JSON object
 * with the keys dateTime and record. It forwards that object through HwDispatcher's notification
 * sender under an event name that differs per record kind. All four methods take the same path:
 * build a map, serialize it with GsonUtils.toJson, then notify. The class keeps no state of its
 * own, and callers normally reach it through the lazily created companion instance.
 */
package com.mivarex.gswellness.hardware.composer.huadu

import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.huadu.model.HDHrRecord
import com.mivarex.gswellness.hardware.composer.huadu.model.HDSleepRecord
import com.mivarex.gswellness.hardware.composer.huadu.model.HDStepRecord
import com.mivarex.gswellness.hardware.composer.huadu.model.HDTempRecord
import com.mivarex.gswellness.hardware.composer.utils.GsonUtils

class HuaduNotificationPoster {

    fun onSyncStepRecord(dateTime: Long, list: List<HDStepRecord>) {
        val map = mutableMapOf<String, Any>()
        map["dateTime"] = dateTime
        // The list is stored as given, so an empty batch is still serialized and sent under the
        // event name.
        map["record"] = list
        val json = GsonUtils.toJson(map)
        HwDispatcher.instance().notificationSender().notify("huadu_onSyncStepRecord", json)
    }

    fun onSyncSleepRecord(dateTime: Long, list: List<HDSleepRecord>) {
        val map = mutableMapOf<String, Any>()
        map["dateTime"] = dateTime
        map["record"] = list
        val json = GsonUtils.toJson(map)
        HwDispatcher.instance().notificationSender().notify("huadu_onSyncSleepRecord", json)
    }

    fun onSyncHrRecord(dateTime: Long, list: List<HDHrRecord>) {
        val map = mutableMapOf<String, Any>()
        map["dateTime"] = dateTime
        map["record"] = list
        val json = GsonUtils.toJson(map)
        HwDispatcher.instance().notificationSender().notify("huadu_onSyncHrRecord", json)
    }

    fun onSyncTempRecord(dateTime: Long, list: List<HDTempRecord>) {
        val map = mutableMapOf<String, Any>()
        map["dateTime"] = dateTime
        map["record"] = list
        val json = GsonUtils.toJson(map)
        HwDispatcher.instance().notificationSender().notify("huadu_onSyncTempRecord", json)
    }

    companion object {

        /**
         * Kotlin's default lazy mode is synchronized, so concurrent first accesses still share one
         * instance.
         */
        val instance: HuaduNotificationPoster by lazy { HuaduNotificationPoster() }

    }

}
