/*
 * Sends device events to Flutter over a MethodChannel. Each typed callback turns its model into
 * JSON with GsonUtils and passes it to notify, which moves to the main thread before calling the
 * channel. The Dart side gets one String argument per event under the callback's method name. No
 * reply is read, because invokeMethod is called without a result callback.
 */
package com.mivarex.gswellness.hardware.composer.control

import com.mivarex.gswellness.hardware.composer.base.INotificationSender
import com.mivarex.gswellness.hardware.composer.model.DailySportData
import com.mivarex.gswellness.hardware.composer.model.DeviceActionNotification
import com.mivarex.gswellness.hardware.composer.model.DeviceState
import com.mivarex.gswellness.hardware.composer.model.OtaProgressNotification
import com.mivarex.gswellness.hardware.composer.model.OtaUpgradeNotification
import com.mivarex.gswellness.hardware.composer.model.ScanDeviceItem
import com.mivarex.gswellness.hardware.composer.model.SportDetailItem
import com.mivarex.gswellness.hardware.composer.model.SportRecordItem
import com.mivarex.gswellness.hardware.composer.model.TrainingResult
import com.mivarex.gswellness.hardware.composer.utils.GsonUtils
import com.mivarex.gswellness.hardware.composer.utils.TaskExecutor
import io.flutter.plugin.common.MethodChannel

/**
 * Posts every event to the plugin's channel on the main thread, whatever thread raises it. A typed
 * event goes under its own method name with the model as a JSON string.
 */
class ChannelNotificationSender(private val channel: MethodChannel) : INotificationSender {

    override fun notify(method: String, arguments: Any?) {
        // Flutter requires channel calls on the platform's main thread. Callers such as scan and
        // OTA callbacks may run on other threads, so each call is posted instead of run directly.
        TaskExecutor.runOnMain { channel.invokeMethod(method, arguments) }
    }

    /**
     * Each override sends under its own method name, which must match the name the Dart side
     * handles.
     */
    override fun onScanNotification(item: ScanDeviceItem) =
        notify("onScanNotification", GsonUtils.toJson(item))

    override fun onDeviceStateChanged(state: DeviceState) =
        notify("onDeviceStateChanged", GsonUtils.toJson(state))

    override fun onSportDataUpdate(data: DailySportData) =
        notify("onSportDataUpdate", GsonUtils.toJson(data))

    override fun trainingResultNotification(data: TrainingResult) =
        notify("trainingResultNotification", GsonUtils.toJson(data))

    override fun actionRequestNotification(action: DeviceActionNotification) =
        notify("actionRequestNotification", GsonUtils.toJson(action))

    override fun activeSportDataNotification(item: SportDetailItem) =
        notify("activeSportDataNotification", GsonUtils.toJson(item))

    override fun activeSportRecordNotification(item: SportRecordItem) =
        notify("activeSportRecordNotification", GsonUtils.toJson(item))

    override fun otaProgressNotification(data: OtaProgressNotification) =
        notify("otaProgressNotification", GsonUtils.toJson(data))

    override fun otaUpgradeNotification(data: OtaUpgradeNotification) =
        notify("otaUpgradeNotification", GsonUtils.toJson(data))
}
