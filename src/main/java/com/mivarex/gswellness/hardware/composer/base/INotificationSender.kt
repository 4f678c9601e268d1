/*
 * Declares the callbacks that push device events outward: scan hits, device state changes, daily
 * sport data, training results, action requests from the device, live sport detail and record
 * items, and OTA progress and results. A generic notify takes a method name with untyped
 * arguments, while each typed callback fixes the payload type for its event.
 */
package com.mivarex.gswellness.hardware.composer.base

import com.mivarex.gswellness.hardware.composer.model.DailySportData
import com.mivarex.gswellness.hardware.composer.model.DeviceActionNotification
import com.mivarex.gswellness.hardware.composer.model.DeviceState
import com.mivarex.gswellness.hardware.composer.model.OtaProgressNotification
import com.mivarex.gswellness.hardware.composer.model.OtaUpgradeNotification
import com.mivarex.gswellness.hardware.composer.model.ScanDeviceItem
import com.mivarex.gswellness.hardware.composer.model.SportDetailItem
import com.mivarex.gswellness.hardware.composer.model.SportRecordItem
import com.mivarex.gswellness.hardware.composer.model.TrainingResult

interface INotificationSender {
    /**
     * 发送方法
     */
    fun notify(method: String, arguments: Any?)

    /**
     * Takes one ScanDeviceItem per call rather than a batch.
     */
    fun onScanNotification(item: ScanDeviceItem)

    fun onDeviceStateChanged(state: DeviceState)

    fun onSportDataUpdate(data: DailySportData)

    fun trainingResultNotification(data: TrainingResult)

    fun actionRequestNotification(action: DeviceActionNotification)

    fun activeSportDataNotification(item: SportDetailItem)

    fun activeSportRecordNotification(item: SportRecordItem)

    fun otaProgressNotification(data: OtaProgressNotification)
    /**
     * OTA results have their own callback and payload type, separate from OTA progress.
     */
    fun otaUpgradeNotification(data: OtaUpgradeNotification)
}
