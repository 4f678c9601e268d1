/*
 * Gives every callback of the SDK's IServiceCallback binder interface a body that does nothing, so
 * a listener can extend this class and override only the events it needs. As a subclass of
 * IServiceCallback.Stub, each instance is itself a binder object that can be handed to the remote
 * service. The job and tasks in this package extend it and register with HDServiceCallbackImpl
 * under a key, each overriding a few methods and leaving the rest here. The two EQ methods return
 * 0; every other method returns Unit.
 */
package com.mivarex.gswellness.hardware.composer.huadu.adapter

import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback

/**
 * Declares no abstract members, so a subclass compiles without overriding anything and silently
 * ignores every event it leaves alone.
 */
abstract class HDServiceCallbackAdapter: IServiceCallback.Stub() {
    /**
     * None of the job and tasks here override this, so scan results, with all nine fields, are
     * dropped unless a subclass overrides it.
     */
    override fun onScanCallback(
        name: String,
        mac: String,
        rssi: Int,
        serviceUuid: String,
        type: String,
        adv: String,
        scanRecord: String,
        sdkVersion: String,
        version: String
    ) {

    }

    /**
     * The listeners here read the state as a number. BackgroundSyncJob starts polling on 2 and
     * stops on any other value. HrRecordSyncTask ends its sync on 0 or 1 and ignores every other
     * value.
     */
    override fun onConnectStateChanged(state: Int) {
    }

    override fun onCharacteristicWrite(uuid: String, data: ByteArray, status: Int) {
    }

    override fun onCharacteristicChanged(uuid: String, data: ByteArray) {
    }

    override fun onAuthSdkResult(result: Int) {

    }

    override fun onAuthDeviceResult(result: Int) {
    }

    override fun onReadCurrentSportData(
        type: Int,
        startTime: String,
        duringTime: Int,
        distance: Int
    ) {
    }

    override fun onGetSportSteps(steps: Int) {
    }

    override fun onSendWeather(weatherInfo: Int) {
    }

    /**
     * SetUserProfileTask overrides this and counts only a result of exactly 1 as success; every
     * other value is reported as failure.
     */
    override fun onSetUserInfo(result: Int) {
    }

    override fun onSetBPAdjust(result: Int) {
    }

    override fun onSensorStateChange(sensorType: Int, state: Int) {
    }

    override fun onSetDeviceTime(timestamp: Int) {

    }

    override fun onGetDeviceTime(timezone: Int, country: String) {
    }

    /**
     * Delivers one sample of a day's history. HrRecordSyncTask keeps only type 3 samples with a
     * positive heart rate, and treats timestamp as seconds, multiplying it by 1000 before storing
     * it.
     */
    override fun onGetDataByDay(
        datatype: Int,
        timestamp: Long,
        steps: Int,
        heartrate: Int
    ) {
    }

    override fun onGetEcgStartEnd(status: Int, progress: Int, timestamp: Long) {
    }

    override fun onGetEcgHistory(endTime: Long, status: Int) {
    }

    override fun onGetEcgHistoryData(size: Int, ecgvalues: IntArray) {
    }

    override fun onGetEcgValue(size: Int, ecgvalues: IntArray) {
    }

    override fun onSetGoalStep(result: Int) {

    }

    /**
     * Marks the end of one day's samples. HrRecordSyncTask uses it to post what it gathered and to
     * request the next day, so a subclass that collects day data must override both this and
     * onGetDataByDay.
     */
    override fun onGetDataByDayEnd(datatype: Int, timestamp: Long) {
    }

    override fun onGetDeviceBatery(batery: Int, currentStatus: Int) {

    }

    override fun onNotifyDialJsonContent(dialJsonContent: String) {
    }

    override fun onSetDeviceDialState() {
    }

    override fun onGetDeviceDial(
        dialInfo: String,
        dialUrl: String,
        index: Int,
        needNetwork: Int,
        maxCount: Int,
        width: Int,
        height: Int,
        circleX: Int,
        circleY: Int,
        radius: Int,
        hasSecond: Int
    ) {
    }

    override fun onGetDeviceCode(customCode: ByteArray) {

    }

    override fun onSetDeviceHeartRateArea(status: Int) {
    }

    override fun onGetSenserData(
        datatype: Int,
        status: Long,
        heartrate: Int,
        checkinstatus: Int
    ) {
    }

    override fun onNotifyBindedInfo(info: Int, status: Int) {
    }

    override fun onNotifyAppId(appId: String) {
    }

    override fun onSetDeviceCode(status: Int) {
    }

    override fun onSetNotify(state: Int) {
    }

    override fun onNotifyContactCrc(crc: String) {
    }

    override fun onGetDeviceAction(action: Int) {

    }

    override fun onGetPhoneVolume() {
    }

    override fun onNotifyClassicBtInfo(
        state: Int,
        states: Int,
        address: String,
        classicBtName: String
    ) {
    }

    override fun onNotifyClassicBtName(classicBtName: String) {
    }

    override fun onGetDeviceInfo(
        protocolVersion: Int,
        softversion: String,
        hardversion: String,
        otamode: String,
        crc: Int
    ) {
    }

    override fun onSetSleepTime(status: Int) {
    }

    override fun onGetMultipleSportData(
        sporttype: Int,
        starttimestamp: String,
        sportDuration: Int,
        sportCalories: Int
    ) {
    }

    override fun onNotifySmsRspNeedUpdate(smsRspContents: ByteArray) {
    }

    override fun onNotifyECardNeedUpdate(eCardContents: ByteArray) {
    }

    override fun onSendVibrationSignal(signal: Int) {
    }

    override fun onSetReminder(status: Int) {
    }

    override fun onSetReminderText(status: Int) {
    }

    override fun onSetHourFormat(status: Int) {
    }

    override fun onSetLanguage(status: Int) {
    }

    override fun onNotifySmsRspSend(sRsp: Int, phoneNumber: String) {
    }

    override fun onGetDeviceState(
        has24h: Boolean,
        hasCamera: Boolean,
        hasSDcard: Boolean
    ) {

    }

    override fun onSetDeviceInfo(status: Int) {
    }

    override fun onSetDeviceMode(status: Int) {
    }

    override fun onSetAntiLost(status: Int) {
    }

    override fun onSetIdleTime(status: Int) {
    }

    override fun onGetOtaInfo(needOta: Boolean, version: String, uuid: String) {
    }

    override fun onGetOtaUpdate(step: Int, progress: Int) {
    }

    override fun onSetBloodOxygenMode(status: Int) {
    }

    override fun onSetAlarm(status: Int) {
    }

    override fun onSetTemperatureMode(status: Int) {
    }

    override fun onGetTemperatureData(temperatureData: Int, timestamp: Int) {
    }

    override fun onReceiveSensorOxygenData(spO2: Int) {

    }

    override fun onSetFemaleReminder() {

    }

    override fun onGetFactoryTestData(data: ByteArray) {
    }

    override fun onSetPhontMode(status: Int) {
    }

    override fun onSetBloodPressureMode(status: Int) {
    }

    override fun onReceiveSensorData(
        heartrate: Int,
        systolic: Int,
        diastolic: Int,
        bloodoxygen: Int,
        mentalstress: Int
    ) {
    }

    override fun onSetDeviceName(status: Int) {

    }

    override fun onSetDeviceWallpaperState() {

    }

    override fun onGetDeviceDialCustom(
        x: Int,
        y: Int,
        width: Int,
        height: Int
    ) {

    }

    /**
     * Unlike the rest, this and onGetEqInfo2 must return an Int across the binder; the default
     * answers 0 without reading the arrays.
     */
    override fun onSetEqInfo2(modelid: Int, col: Int, length: Int, eq: IntArray): Int { return 0; }

    override fun onGetEqInfo2(modelid: Int, col: Int, length: Int, eq: IntArray): Int { return 0; }

    override fun onEditDeviceDialCustom() {

    }

    /**
     * BackgroundSyncJob overrides this with different parameter names; Kotlin matches an override
     * by position and type, so only the order of the eight values counts.
     */
    override fun onGetCurSportData(
        sportType: Int,
        timestamp: Long,
        steps: Int,
        distance: Int,
        calories: Int,
        optTimeStamp: Int,
        realTimeData: Int,
        activeTime: Int
    ) {
    }

    override fun onGetChatgptAction(action: Int) {

    }

    override fun onGetDeviceRssi(RSSI: Int) {
    }

    override fun onGetBandFunction(sportType: Int, functionflag: BooleanArray) {
    }

    override fun onSetEcgMode(ecgMode: Int, status: Int) {
    }

    override fun onTemperatureModeChange(mode: Int) {
    }

    override fun onDeviceTestCmd() {
    }

    override fun setAutoHeartMode(mode: Int) {

    }
}
