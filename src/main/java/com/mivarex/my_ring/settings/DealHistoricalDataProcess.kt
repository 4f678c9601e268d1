/*
 * Moves a signed-in account's ring history between the app database and JSON files in the app's
 * external Downloads folder, exports sleep records the same way, and rebuilds sleep records from
 * the history. A broadcast receiver maps three action strings to the import, sleep-recalculation
 * and export functions. registerHistoricalDataProcess stores that receiver in a file-level field,
 * and unregisterHistoricalDataProcess later removes it. Each worker function does its database and
 * file work on a new thread and sends its toasts and the share sheet through post. Export writes
 * the keys the importer reads, in one single-line JSON array.
 */
package com.mivarex.my_ring.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import androidx.core.content.ContextCompat
import com.mivarex.my_ring.RingMediator
import com.mivarex.my_ring.db.AppDatabase
import com.mivarex.my_ring.db.Historical
import com.mivarex.my_ring.db.HrData
import com.mivarex.my_ring.db.SleepData
import com.mivarex.my_ring.db.StepData
import com.mivarex.my_ring.db.TempData
import com.mivarex.my_ring.util.AccountSp
import com.mivarex.my_ring.util.CalcCenter
import com.mivarex.my_ring.util.HistogramCard
import com.mivarex.my_ring.util.SleepDataDetails
import com.mivarex.my_ring.util.asSimpleDateFormat
import com.mivarex.my_ring.util.fixHR
import com.mivarex.my_ring.util.getProviderFileUri
import com.mivarex.my_ring.util.loge
import com.mivarex.my_ring.util.post
import com.mivarex.my_ring.util.shareFile
import com.mivarex.my_ring.util.toFormat
import com.mivarex.my_ring.util.toast
import com.mivarex.my_ring.util.toastLong
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dispatches on the intent action, and a null or unmatched action does nothing. Every branch
 * passes null folders, so files always live in the default Downloads directory, and export gets no
 * callback.
 */
class DealHistoricalDataProcess : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "nightrring.action.IMPORT_HISTORICAL_DATA" -> {
                importHisData(context, null)
            }

            "nightrring.action.CALC_SLEEP_DATA" -> {
                calcSleepData(context)
            }

            "nightrring.action.EXPORT_HISTORICAL_DATA" -> {
                exportHisData(context, null, null)
            }
        }
    }
}

/**
 * Remembers the registered instance so unregister can remove that same object; registering again
 * replaces the remembered one.
 */
private var receiver: DealHistoricalDataProcess? = null

/**
 * onReceive matches these same strings as literals rather than through these constants, so
 * renaming an action means editing both places.
 */
private const val ACTION_IMPORT_HISTORICAL_DATA = "nightrring.action.IMPORT_HISTORICAL_DATA"
private const val ACTION_EXPORT_HISTORICAL_DATA = "nightrring.action.EXPORT_HISTORICAL_DATA"
private const val ACTION_CALC_SLEEP_DATA = "nightrring.action.CALC_SLEEP_DATA"

//region 注册与解注册
fun registerHistoricalDataProcess(context: Context) {
    // getExternalFilesDir may return null when storage is unavailable; the comparison with false
    // then skips mkdirs instead of throwing.
    val externalDir =
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    if (externalDir?.exists() == false) {
        externalDir.mkdirs()
    }

    val r = DealHistoricalDataProcess()
    val filter = IntentFilter().apply {
        addAction(ACTION_IMPORT_HISTORICAL_DATA)
        addAction(ACTION_EXPORT_HISTORICAL_DATA)
        addAction(ACTION_CALC_SLEEP_DATA)
    }
    // Not exported: other apps cannot import, recompute or export the history through these actions.
    ContextCompat.registerReceiver(context, r, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    receiver = r
}

/**
 * When nothing is registered the let is skipped, and clearing the field makes a repeated call do
 * nothing.
 */
fun unregisterHistoricalDataProcess(context: Context) {
    receiver?.let(context::unregisterReceiver)
    receiver = null
}
//endregion

/**
 * 导入历史数据
 */
fun importHisData(context: Context, fileFolder: File? = null) {
    loge("DealHistoricalDataProcess - importHisData")

    // A null fileFolder falls back to the app's external Downloads directory, the same default
    // export writes to.
    val folder = (fileFolder
        ?: context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
    val hisFile = File(folder, "Historical.json")
    // A missing file is reported with a long toast showing its full path, and no thread is
    // started.
    if (hisFile.exists()) {

        Thread {
            val hisFis = FileInputStream(hisFile)
            val hisIsr = InputStreamReader(hisFis)
            val hisBr = BufferedReader(hisIsr)
            try {
                // Only the first line is read, so the file must hold the whole array on one line,
                // which is how export writes it.
                val jsonStr = hisBr.readLine()

                // Any parse failure here or in a row below jumps to the catch, before anything is
                // inserted.
                val jArray = JSONArray(jsonStr)
                val historicalList = ArrayList<Historical>()

                val count = jArray.length()
                // sourceBy carries over between rows. A row without the key takes the value of the
                // nearest earlier row that had one, or the bonded device string if no row did. For
                // example, with rows A{sourceBy:"x"} then B{}, B is stored with "x".
                var sourceBy = AccountSp.singleton.bondBleDeviceString
                val fmt = asSimpleDateFormat()
                for (i in 0 until count) {
                    val jsonObject = jArray.getJSONObject(i)
                    if (jsonObject.has("sourceBy"))
                        sourceBy = jsonObject.getString("sourceBy")
                    val ts = jsonObject.getLong("ts")
                    // When the file has no date, it is derived by formatting ts with one formatter
                    // built before the loop.
                    val date =
                        if (jsonObject.has("date")) jsonObject.getString("date") else fmt.toFormat(ts)
                    val motion = jsonObject.getInt("motion")
                    // The stored hr is the file value passed through fixHR with this row's date
                    // and motion, so it can differ from what the file holds.
                    val hr = jsonObject.getInt("hr").fixHR(date, motion)
                    val account = jsonObject.getString("account")
                    val rawHr =
                        if (jsonObject.has("rawHr")) jsonObject.getString("rawHr") else null
                    val hrv = jsonObject.getInt("hrv")
                    val spo2 = jsonObject.getInt("spo2")
                    val steps = jsonObject.getInt("steps")
                    val skinTc = jsonObject.getDouble("skinTc")
                    // rawHr and rr are optional and become null when absent; every other key read
                    // with get* must be present or the import fails.
                    val rr = if (jsonObject.has("rr")) jsonObject.getInt("rr") else null

                    val hisTemp = Historical(
                        ts,
                        date,
                        account,
                        sourceBy,
                        motion,
                        hr,
                        rawHr,
                        hrv,
                        spo2,
                        steps,
                        skinTc,
                        rr
                    )
                    // Rows without rawHr are logged with their index.
                    if (!jsonObject.has("rawHr"))
                        loge("CCL", "$i, historical:${hisTemp}")
                    historicalList.add(hisTemp)
                }

                // All rows go to the database in one insert after the whole file parsed, so a bad
                // row anywhere leaves the database untouched. A null dao skips the insert but
                // still reaches the success toast.
                val historicalDao = AppDatabase.singleton.historicalDao
                historicalDao?.insert(*historicalList.toTypedArray())
                post { context.toast("导入完成") }
            } catch (e: Exception) {
                // a malformed file, or a row without one of its keys
                loge("DealHistoricalDataProcess - importHisData failed: $e")
                post { context.toast("导入失败") }
            } finally {
                // Readers are closed from the outermost wrapper inward, in both the success and
                // the failure path.
                hisBr.close()
                hisIsr.close()
                hisFis.close()
            }
        }.start()
    } else {
        post {
            context.toastLong("文件不存在" + hisFile.path)
        }
    }
}

/**
 * 导出历史数据
 */
fun exportHisData(context: Context, fileFolder: File? = null, cb: ((File) -> Unit)?) {
    loge("DealHistoricalDataProcess - exportHisData")

    // Same default-folder rule as import, so an export with no folder lands where a later import
    // looks.
    val folder = (fileFolder
        ?: context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
    Thread {
        val historicalDao = AppDatabase.singleton.historicalDao
        historicalDao?.let {
            // With no rows, only a toast is shown: no file is written and an existing
            // Historical.json is left as it was.
            val historicalList = it.load(RingMediator.getSignInAccount(), 0L)
            if (historicalList.isEmpty()) {
                post { context.toast("历史数据库为空！") }
            } else {
                post { context.toast("正在导出历史数据…") }
                val fmt = asSimpleDateFormat()
                val jsonArray = JSONArray()
                historicalList.forEach { historical ->
                    val jsonObject = JSONObject().apply {
                        put("ts", historical.ts)
                        // The date is recomputed from ts on every export, so exported rows always
                        // carry a date key.
                        put("date", fmt.toFormat(historical.ts))
                        put("account", historical.account)
                        put("sourceBy", historical.sourceBy)
                        put("motion", historical.motion)
                        put("hr", historical.hr)
                        // org.json's put removes the key when the value is null, so a null rawHr
                        // or rr is simply absent. The importer reads that absence as null.
                        put("rawHr", historical.rawHr)
                        put("hrv", historical.hrv)
                        put("spo2", historical.spo2)
                        put("steps", historical.steps)
                        put("skinTc", historical.skinTc)
                        put("rr", historical.rr)
                    }
                    jsonArray.put(jsonObject)
                }

                val hisFile = File(folder, "Historical.json")
                if (!hisFile.exists()) {
                    hisFile.createNewFile()
                }

                // FileOutputStream truncates an existing file, so each export fully replaces the
                // previous Historical.json; createNewFile only matters when the file is absent.
                val fos = FileOutputStream(hisFile)
                val bos = BufferedOutputStream(fos)
                // The whole array is serialized into one string with no line breaks, matching the
                // importer's single readLine.
                val str = jsonArray.toString()
                bos.write(str.toByteArray())
                bos.flush()
                bos.close()

                // The file is shared through a provider URI built from the same File that was just
                // written.
                post {
                    context.toast("历史数据导出完毕！")
                    context.shareFile(hisFile.name to context.getProviderFileUri(hisFile))
                }

                loge("DealHistoricalDataProcess path:" + hisFile.path)
            }
        }
    }.start()
}

/**
 * Follows exportHisData's flow for sleep records, writing SleepData.json. Nothing in this file
 * reads that file back.
 */
fun exportSleepData(context: Context, fileFolder: File? = null, cb: ((File) -> Unit)?) {
    loge("DealHistoricalDataProcess - exportSleepData")
    val folder = (fileFolder
        ?: context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
    Thread {
        val ndao = AppDatabase.singleton.sleepDataDao
        ndao?.let {
            // An empty result only shows a toast, and any existing SleepData.json is left
            // unchanged.
            val nightripList = it.load(RingMediator.getSignInAccount())
            if (nightripList.isEmpty()) {
                post { context.toast("睡眠数据库为空！") }
            } else {
                post { context.toast("正在导出睡眠数据…") }
                val fmt = asSimpleDateFormat()
                val jsonArray = JSONArray()
                nightripList.forEach { nightrip ->
                    val jsonObject = JSONObject().apply {
                        put("sleepEnd", nightrip.sleepEnd)
                        put("sleepStart", nightrip.sleepStart)
                        // The exported date is derived from sleepEnd, so a record belongs to the
                        // day its sleep ended.
                        put("date", fmt.toFormat(nightrip.sleepEnd))
                        put("account", nightrip.account)
                        put("hr", nightrip.hr)
                        put("hrv", nightrip.hrv)
                        put("br", nightrip.br)
                        put("spo2", nightrip.spo2)
                        put("ftcBase", nightrip.ftcBase)
                        put("ftcAvg", nightrip.ftcAvg)
                        put("ftcMax", nightrip.ftcMax)
                        put("ftcMin", nightrip.ftcMin)
                        put("hrDip", nightrip.hrDip)
                        put("duration", nightrip.duration)
                        put("qualityDuration", nightrip.qualityDuration)
                        put("deepDuration", nightrip.deepDuration)
                        put("efficiency", nightrip.efficiency)
                        // As in the history export, any null field here is dropped from the row
                        // rather than written as null.
                        put("sleepStages", nightrip.sleepStages)
                        put("nap", nightrip.nap)
                    }
                    jsonArray.put(jsonObject)
                }

                val nightripFile = File(folder, "SleepData.json")
                if (!nightripFile.exists()) {
                    nightripFile.createNewFile()
                }

                // Truncates any earlier SleepData.json before writing the single-line array.
                val fos = FileOutputStream(nightripFile)
                val bos = BufferedOutputStream(fos)
                val str = jsonArray.toString()
                bos.write(str.toByteArray())
                bos.flush()
                bos.close()

                post {
                    context.toast("睡眠数据导出完毕！")
                    context.shareFile(nightripFile.name to context.getProviderFileUri(nightripFile))
                }

                loge("DealHistoricalDataProcess path:" + nightripFile.path)
            }
        }
    }.start()
}

/**
 * 计算睡眠数据
 */
fun calcSleepData(context: Context) {
    loge("DealHistoricalDataProcess - calcSleepData")
    Thread {
        val account = RingMediator.getSignInAccount()
        // The account's sleep records are deleted before anything is recomputed. If lastTs yields
        // null, the let below is skipped, and the call ends with those records removed and no
        // toast.
        AppDatabase.singleton.sleepDataDao?.deleteAll(account)
        AppDatabase.singleton.historicalDao?.lastTs(account)?.let { lastTs ->
            val calcCenter = CalcCenter(context, RingMediator.getSignInAccount())
            // Loading starts from the current time and the last stored history timestamp, and
            // results arrive through the listener.
            calcCenter.loadHistoricalData(
                Calendar.getInstance(),
                lastTs,
                object : CalcCenter.OnLoadHistoricalDataListener {
                    // Only this callback reacts, showing a long toast whether or not details is
                    // null; the histogram and resting heart rate callbacks do nothing.
                    override fun onLoadSleepDataDetail(details: SleepDataDetails?) {
                        post {
                            context.toastLong("睡眠数据计算完毕，现需重启APP")
                        }
                    }

                    override fun onLoadHistogramData(
                        hr: HistogramCard?,
                        tempFlu: HistogramCard?,
                        lastHr: HrData?,
                        lastTempFlu: TempData?,
                        lastStepData: StepData?,
                        noWakeSleepSteps: Int
                    ) {
                    }

                    override fun onLoadRestingHeartRate(rhr: Double?) {
                    }
                })
        }
    }.start()
}
