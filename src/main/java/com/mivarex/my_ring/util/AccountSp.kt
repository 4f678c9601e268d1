/*
 * Persists account, sleep-goal, personal-profile, bound-ring and firmware-upgrade state in one
 * encrypted SharedPreferences file, exposing each value as a property or getter/setter pair that
 * reads and writes it directly. A process-wide instance is created by AccountSp.init and then
 * reached through singleton. A few values are cached in fields instead of read on demand: the
 * derived sleep durations and hrDipLevel. Those fields change only through updateSleepGoalParams
 * and saveHrDip, so callers must invoke those after changing the underlying values.
 */
package com.mivarex.my_ring.util

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import com.mivarex.my_ring.RingMediator
import com.mivarex.my_ring.ota.UpgradeParam
import lib.linktop.carering.api.BleDevice
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Calendar

private const val SP_KEY_LAST_LOAD_HISTORICAL_TS = "key_last_load_historical_ts"

private const val SP_KEY_NOTIFICATION_ENABLED = "key_notification_enabled"

private const val SP_KEY_UPLOAD_OFFSET_TS = "key_upload_offset_ts"

private const val SP_KEY_HISTORICAL_UPLOAD_OFFSET_TS = "key_historical_upload_offset_ts"

private const val SP_KEY_SKIP_FIRST_ENABLE_NOTIFICATION_SETTING =
    "key_skip_first_enable_notification_setting"

private const val SP_KEY_SLEEP_UPLOAD_OFFSET_TS = "key_sleep_upload_offset_ts"

private const val SP_KEY_LAST_CONNECTED_TS = "key_last_connected_ts"

private const val SP_KEY_SLEEP_DURATION_GOAL = "key_sleep_duration_goal"
private const val SP_KEY_QUALITY_SLEEP_PERCENT_GOAL = "key_quality_sleep_percent_goal"
private const val SP_KEY_DEEP_SLEEP_PERCENT_GOAL = "key_deep_sleep_percent_goal"

private const val SP_KEY_DAILY_NOTIFY_USER_SLEEP_TS = "key_daily_notify_user_sleep_ts"

private const val SP_HAS_PERSONAL_INFO = "key_has_personal_info"
private const val SP_KEY_DATE_OF_BIRTH = "key_date_of_birth"
private const val SP_KEY_HEIGHT = "key_height"
private const val SP_KEY_WEIGHT = "key_weight"
private const val SP_KEY_GENDER = "key_gender"
private const val SP_KEY_UNIT_IMPERIAL = "key_unit_imperial"

private const val SP_BIND_DEVICE_ADDRESS = "bind_device_address"
private const val SP_KEY_DEVICE_FIRMWARE_VERSION = "key_device_firmware_version"

private const val SP_KEY_DEVICE_SN = "key_device_sn"

private const val SP_KEY_DND_ALERT_UPGRADE_TS = "key_dnd_alert_upgrade_ts"

private const val SP_KEY_HR_DIP_LEVEL = "key_hr_dip_level"

private const val SP_KEY_SUPPORT_WORKOUT_MODE = "key_support_workout_mode"

/**
 * 账号相关的存储管理
 */
class AccountSp
/**
 * Declares the IOException and GeneralSecurityException that opening the encrypted preferences in
 * init can throw.
 */
@Throws(IOException::class, GeneralSecurityException::class)
constructor(private val app: Application)
    : SharedPreferences.OnSharedPreferenceChangeListener {

    private val accSp: SharedPreferences

    init {
        // The backing file is named "<packageName>_account_sp" by createSharePreference.
        accSp = app.createSharePreference("account_sp")
        accSp.registerOnSharedPreferenceChangeListener(this)
    }

    // The default goal is 8 × 60 × 60 × 1000 = 28,800,000 ms, which is eight hours.
    var sleepDuration: Long
        get() = accSp.getLong(SP_KEY_SLEEP_DURATION_GOAL, 8 * 60 * 60 * 1000L)
        set(value) {
            accSp.edit().putLong(SP_KEY_SLEEP_DURATION_GOAL, value).apply()
        }

    var qualitySleepPercent: Float
        get() = accSp.getFloat(SP_KEY_QUALITY_SLEEP_PERCENT_GOAL, 0.75f)
        set(value) {
            accSp.edit().putFloat(SP_KEY_QUALITY_SLEEP_PERCENT_GOAL, value).apply()
        }

    // This is computed once at construction from the stored goal and fraction and is never
    // persisted. Later writes to sleepDuration or qualitySleepPercent leave it unchanged until
    // updateSleepGoalParams runs.
    var qualitySleepDuration = sleepDuration.percent(qualitySleepPercent)

    var deepSleepPercent: Float
        get() = accSp.getFloat(SP_KEY_DEEP_SLEEP_PERCENT_GOAL, 0.30f)
        set(value) {
            accSp.edit().putFloat(SP_KEY_DEEP_SLEEP_PERCENT_GOAL, value).apply()
        }

    var deepSleepDuration = sleepDuration.percent(deepSleepPercent)

    // Recomputes both cached durations from the currently stored goal and fractions, then returns
    // the goal it used. Call it after any change to the goal or its percentages.
    fun updateSleepGoalParams():Long {
        val sleepDuration = sleepDuration
        qualitySleepDuration = sleepDuration.percent(qualitySleepPercent)
        deepSleepDuration = sleepDuration.percent(deepSleepPercent)
        return sleepDuration
    }

    var dailyNotifyUserSleepTs: Long
        get() = accSp.getLong(SP_KEY_DAILY_NOTIFY_USER_SLEEP_TS, 0)
        set(ts) {
            accSp.edit().putLong(SP_KEY_DAILY_NOTIFY_USER_SLEEP_TS, ts).apply()
        }

    var lastLoadHistoricalDataTs: Long
        get() = accSp.getLong(SP_KEY_LAST_LOAD_HISTORICAL_TS, 0)
        set(ts) {
            accSp.edit().putLong(SP_KEY_LAST_LOAD_HISTORICAL_TS, ts).apply()
        }

    // Reads -1 while no flag has ever been stored.
    var chargingReminderFlag: Int
        get() = accSp.getInt("key_charging_reminder_flag", -1)
        set(reminderFlag) {
            accSp.edit().putInt("key_charging_reminder_flag", reminderFlag).apply()
        }

    var isNotificationEnabled: Boolean
        get() = accSp.getBoolean(SP_KEY_NOTIFICATION_ENABLED, false)
        set(value) {
            accSp.edit().putBoolean(SP_KEY_NOTIFICATION_ENABLED, value).apply()
        }


    var historicalUploadOffsetTs: Long
        get() = accSp.getLong(SP_KEY_HISTORICAL_UPLOAD_OFFSET_TS, 0)
        set(value) {
            accSp.edit().putLong(SP_KEY_HISTORICAL_UPLOAD_OFFSET_TS, value).apply()
        }

    // Every read of this property is logged.
    var skipNotificationEnableSetting: Boolean
        get() = accSp.getBoolean(SP_KEY_SKIP_FIRST_ENABLE_NOTIFICATION_SETTING, false).also {
            loge("skipNotificationEnableSetting $it")
        }
        set(value) {
            accSp.edit().putBoolean(SP_KEY_SKIP_FIRST_ENABLE_NOTIFICATION_SETTING, value).apply()
        }

    var sleepUploadOffsetTs: Long
        get() = accSp.getLong(SP_KEY_SLEEP_UPLOAD_OFFSET_TS, 0)
        set(value) {
            accSp.edit().putLong(SP_KEY_SLEEP_UPLOAD_OFFSET_TS, value).apply()
        }

    var lastConnectedTs: Long
        get() = accSp.getLong(SP_KEY_LAST_CONNECTED_TS, 0)
        set(value) {
            accSp.edit().putLong(SP_KEY_LAST_CONNECTED_TS, value).apply()
        }

    /**
     * 是否支持运动模式，未知时为 null
     */
    var supportWorkoutMode: Boolean?
        get() = if (accSp.contains(SP_KEY_SUPPORT_WORKOUT_MODE)) {
            accSp.getBoolean(SP_KEY_SUPPORT_WORKOUT_MODE, false)
        } else null
        set(value) {
            loge("supportWorkoutMode $value")
            accSp.edit().apply {
                if (value == null) {
                    remove(SP_KEY_SUPPORT_WORKOUT_MODE)
                } else {
                    putBoolean(SP_KEY_SUPPORT_WORKOUT_MODE, value)
                }
            }.apply()
        }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    fun hasPersonalInfo():Boolean {
        return accSp.getBoolean(SP_HAS_PERSONAL_INFO,false)
    }

    // The default is the current date and month moved to the year 1987, at local midnight. It is
    // used only when no birthday has been stored.
    fun getBirthday():Long {
        val cal = Calendar.getInstance().apply {
            set(Calendar.YEAR,1987)
            set(Calendar.HOUR_OF_DAY,0)
            set(Calendar.MINUTE,0)
            set(Calendar.SECOND,0)
            set(Calendar.MILLISECOND,0)
        }
        val timeInMillis = cal.timeInMillis
        val defaultValue = timeInMillis
        return accSp.getLong(SP_KEY_DATE_OF_BIRTH,defaultValue)
    }

    fun getHeight():Float {
        // getFloat throws if the key holds an Int, so the fallback reads the same key as an Int
        // and converts it. The default is 170.
        return try {
            accSp.getFloat(SP_KEY_HEIGHT,170f)
        } catch (e:Exception) {
            accSp.getInt(SP_KEY_HEIGHT, 170).toFloat()
        }
    }

    fun getWeight():Float {
        // This uses the same Float-then-Int fallback as getHeight, with a default of 70.
        return try {
            accSp.getFloat(SP_KEY_WEIGHT,70f)
        }catch (e:Exception) {
            accSp.getInt(SP_KEY_WEIGHT, 70).toFloat()
        }
    }

    fun getGender():Int {
        // Returns -1 when no gender is stored.
        return accSp.getInt(SP_KEY_GENDER,-1)
    }

    var isUnitImperial: Boolean
        get() {
            return accSp.getBoolean(SP_KEY_UNIT_IMPERIAL,false)
        }
        set(value) {
            accSp.edit().putBoolean(SP_KEY_UNIT_IMPERIAL,value).apply()
        }

    fun putPersonalInfo(dateOfBirth:Long,height:Float,weight:Float,gender:Int,isUnitImperial: Boolean) {
        // All fields and the has-info flag go through one editor and one apply, so they are
        // written together.
        accSp.edit().run{
            putLong(SP_KEY_DATE_OF_BIRTH,dateOfBirth)
            putFloat(SP_KEY_HEIGHT,height)
            putFloat(SP_KEY_WEIGHT,weight)
            putInt(SP_KEY_GENDER,gender)
            putBoolean(SP_KEY_UNIT_IMPERIAL,isUnitImperial)
            putBoolean(SP_HAS_PERSONAL_INFO,true)
            apply()
        }
    }

    fun clearPersonalInfo() {
        // Removing SP_HAS_PERSONAL_INFO too makes hasPersonalInfo return false and the getters
        // fall back to their defaults.
        accSp.edit().run {
            remove(SP_KEY_DATE_OF_BIRTH)
            remove(SP_KEY_HEIGHT)
            remove(SP_KEY_WEIGHT)
            remove(SP_KEY_GENDER)
            remove(SP_KEY_UNIT_IMPERIAL)
            remove(SP_HAS_PERSONAL_INFO)
            apply()
        }
    }

    // "" when nothing is stored. putBondBleDevice(null) also stores "", so empty means unbound.
    val bondBleDeviceString: String get() = accSp.getString(SP_BIND_DEVICE_ADDRESS, "") ?: ""

    // Parses the value written by putBondBleDevice. The first three comma fields are required: a
    // missing field throws IndexOutOfBounds, and a non-numeric one throws NumberFormatException,
    // neither caught here. getRemoteDevice also throws on an invalid address.
    fun getBondBleDevice(): BleDevice? {
        val fromString = bondBleDeviceString
        if (fromString.isNotEmpty()) {
            val split = fromString.split(",")
            val bluetoothManager =
                app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bleDodevice = bluetoothManager.adapter.getRemoteDevice(split[0])
            val color = split[1].toInt()
            val size = split[2].toInt()
            // chipMode and generation may be missing in older stored values
            var chipMode = 0
            var generation:Int? = null
            // With a null generation, the stored text ends in an empty fifth field (…,1,). Here
            // chipMode parses to 1, then toInt on the empty field throws, so generation stays
            // null. With only three fields, chipMode stays 0.
            try {
                chipMode = split[3].toInt()
                generation =  split[4].toInt()
            }catch (e:Exception) {

            }
            // The remaining BleDevice arguments are always passed as 0, null and 0, so they are
            // not restored from storage.
            val bleDevice = BleDevice(bleDodevice, color, size, 0, null,chipMode,generation,0)
            return bleDevice
        } else {
            return null
        }
    }

    /**
     * Stores the bound device as "address,color,size,chipMode,generation".
     *
     * @param address ble device address
     */
    fun putBondBleDevice(address: String, color: Int, size: Int,chipMode:Int,generation: Int? = null) {
        // A null generation is written as an empty fifth field, which getBondBleDevice reads back
        // as null.
        accSp.edit().putString(SP_BIND_DEVICE_ADDRESS, "$address,$color,$size,$chipMode,${generation?:""}").apply()
    }

    fun putBondBleDevice(device: BleDevice?) {
        if (device == null) {
            // Writing an empty string, instead of removing the key, makes bondBleDeviceString
            // empty and getBondBleDevice return null.
            accSp.edit().putString(SP_BIND_DEVICE_ADDRESS, "").apply()
        } else {
            val bleDodevice = device.device
            val bleAddress = bleDodevice.address
            val color = device.color
            val size = device.size
            val chipMode = device.chipMode

            putBondBleDevice(bleAddress,color,size,chipMode,device.generation)
        }
    }

    fun saveHrDip() {
        // Persists the current in-memory hrDipLevel. Assigning that field alone does not save it.
        accSp.edit().putInt(SP_KEY_HR_DIP_LEVEL, hrDipLevel).apply()
    }

    // This is loaded once at construction with a default of 2, then held in memory until saveHrDip
    // writes it back.
    var hrDipLevel = accSp.getInt(SP_KEY_HR_DIP_LEVEL, 2)

    fun putBondBleDeviceFirmwareVersion(firmwareVersion: String) {
        accSp.edit().putString(SP_KEY_DEVICE_FIRMWARE_VERSION, firmwareVersion).apply()
    }

    fun getBondBleDeviceFirmwareVersion():String? {
        // Returns an empty string when no version has been stored.
        return accSp.getString(SP_KEY_DEVICE_FIRMWARE_VERSION,"")
    }

    fun getSerialNumber():String? {
        return accSp.getString(SP_KEY_DEVICE_SN,"")
    }

    fun putSerialNumber(serialNumber:String) {
        accSp.edit().putString(SP_KEY_DEVICE_SN,serialNumber).apply()
    }

    /**
     * 是否今日已提示下载升级
     */
    fun isDndAlertUpgrade():Boolean {
        // A value of 0 means the reminder was never dismissed. Otherwise, the stored instant's
        // day-start calendar is checked with isToday.
        val ts = accSp.getLong(SP_KEY_DND_ALERT_UPGRADE_TS,0)
        if (ts == 0L) {
            return false
        }else {
            val cal = Calendar.getInstance()
            cal.timeInMillis = ts
            cal.getDayStartCal().run { return isToday() }
        }
    }

    fun dndTodayAlertUpgrade() {
        // Stores todayCalendar()'s time, which isDndAlertUpgrade later compares by day.
        accSp.edit().putLong(SP_KEY_DND_ALERT_UPGRADE_TS,todayCalendar().timeInMillis).apply()
    }

    @Throws(JSONException::class)
    fun putUpgradeParam(upgradeParam: UpgradeParam?) {
        // A null parameter stores an empty string, which getUpgradeParam treats as absent. putOpt
        // skips null fields, so those keys are simply missing from the JSON.
        val str = upgradeParam?.run {
            JSONObject().apply {
                putOpt("old", oldVer)
                putOpt("new", newVer)
                putOpt("md5", md5)
                putOpt("size", size)
                putOpt("path", path)
            }.toString()
        } ?: ""

        accSp.edit().putString("key_upgrade_param",str).apply()
    }


    fun getUpgradeParam():UpgradeParam? {
        val str = accSp.getString("key_upgrade_param",null)
        if (!str.isNullOrEmpty()) {
            try {
                // optString and optInt turn missing keys into "" and 0. Malformed JSON is caught
                // below and ends in a null return.
                JSONObject(str).run {
                    val optString = optString("old")
                    val optString1 = optString("new")
                    val optString2 = optString("md5")
                    val optInt = optInt("size")
                    val optString3 = optString("path")
                    return UpgradeParam(optString,optString1,optString2,optInt,optString3)
                }
            }catch (e:Exception) {

            }
        }

        return null
    }

    // Delegates to RingMediator on each read, so nothing is stored here.
    val signInAccount:String get() = RingMediator.getSignInAccount()

    companion object {
        private var accountSp : AccountSp? = null
        // Throws NullPointerException if accessed before init. Calling init again replaces the
        // instance.
        val singleton: AccountSp get() = accountSp!!

        @Throws(IOException::class, GeneralSecurityException::class)
        fun init(app: Application) {
            accountSp = AccountSp(app)
        }
    }


}
