/*
 * Starts a heart-rate record sync from lastSyncTime through the HwDispatcher SDK, then answers the
 * Flutter call with true.
 */
package com.mivarex.gswellness.hardware.composer

import com.mivarex.gswellness.hardware.composer.control.HwDispatcher

import io.flutter.plugin.common.MethodChannel

suspend inline fun syncHrRecordAndReply(lastSyncTime: Long, result: MethodChannel.Result) {
    HwDispatcher.instance().getSDK().syncHrRecord(lastSyncTime)
    result.success(true)
}
