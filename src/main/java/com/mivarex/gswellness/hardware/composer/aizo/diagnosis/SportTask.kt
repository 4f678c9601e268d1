/*
 * Wraps a ring SDK's sport commands (status query, start, pause, resume, stop and forced stop) as
 * suspend functions that finish when the SDK's callback reports a result code, where 1 counts as
 * success. The state they share is the request passed to sportStart, a paused flag and a list of
 * live samples. startSportSyncData starts a main-looper polling loop that asks the SDK for live
 * data every 2 seconds and appends each running or paused sample to that list. Samples and the
 * final record are sent through HwDispatcher's notification sender. isSportCanStart must run
 * before resetSportStatus, because it stores the status that the reset stops.
 */
package com.mivarex.gswellness.hardware.composer.aizo.diagnosis

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.model.SportDetailItem
import com.mivarex.gswellness.hardware.composer.model.SportRecordItem
import com.mivarex.gswellness.hardware.composer.model.SportRequest
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.bean.SportLiveData
import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.bean.SportStatus
import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.ringsdk.callback.SportLiveDataCallback
import com.obdevex.ringsdk.callback.SportRecordCallback
import com.obdevex.ringsdk.callback.SportStatusCallback
import com.obdevex.ringsdk.ext.logBx
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine

class SportTask {
    private val TAG = "SportTask"
    /**
     * Set only by sportStart and never cleared, so after a stop, pause, resume and polling still
     * act on the last request.
     */
    private var mRequest: SportRequest? = null

    /**
     * Collects live samples for the current request; cleared only at sportStart, then attached to
     * the final record.
     */
    private val mSportDataList = ArrayList<SportDetailItem>()
    /**
     * While true, polling skips the SDK call and drops late live-data replies; pause and resume
     * change it from their callbacks.
     */
    private var mSportPaused = false

    private val TYPE_GET_SPORT_DETAIL_EVENT = 101
    /**
     * Delay in milliseconds before the first poll and between later polls.
     */
    private val GET_SPORT_DETAIL_INTERVAL = 2000L

    /**
     * Status values written into the SportRecordItem sent to listeners: a device-side stop, or a
     * record the device uploaded at stop.
     */
    private val SPORT_STATUS_DEVICESTOP = -1
    private val SPORT_STATUS_DEVICE_UPLOAD = 1

    /**
     * Last status read by isSportCanStart; resetSportStatus fails with false while it is still
     * null.
     */
    private var reSetBean: SportStatus? = null
    /**
     * Runs on the main looper, so each poll and its rescheduling happen on the main thread; the
     * loop only ends when the pending message is removed.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == TYPE_GET_SPORT_DETAIL_EVENT) {
                getSportDetails()
                // Reschedules even when getSportDetails returned early, so a missing request or a
                // paused flag does not end the loop on its own.
                sendEmptyMessageDelayed(TYPE_GET_SPORT_DETAIL_EVENT, GET_SPORT_DETAIL_INTERVAL)
            }
        }
    }

    /**
     * Returns true unless the device reports status 1 or 2, and keeps the full status for
     * resetSportStatus to use.
     */
    suspend fun isSportCanStart(): Boolean = suspendCancellableCoroutine { continuation ->
        Log.d(TAG, "isSportCanStart")
        ServiceSdkCommandV2.getSportStatus(object : SportStatusCallback {
            override fun status(bean: SportStatus) {
                Log.d(TAG, "status()::${bean.sportStatus},type:${bean.sportType},ID:${bean.sportId}")
                // A sport that is running (1) or paused (2) blocks a new start
                val result = bean.sportStatus != 1 && bean.sportStatus != 2
                reSetBean = bean
                // The isActive check drops a result that arrives after the caller was cancelled,
                // and also a second callback for the same request.
                if (continuation.isActive) {
                    continuation.resume(result) { }
                }
            }
        })
        // The empty handler means cancelling the coroutine does not cancel the SDK request; its
        // later callback only finds the continuation inactive.
        continuation.invokeOnCancellation { }
    }

    /**
     * Stops a sport found on the device by isSportCanStart, for example one left running from an
     * earlier session, and emits its record if the SDK sends one.
     */
    suspend fun resetSportStatus(): Boolean = suspendCancellableCoroutine { continuation ->
        if (reSetBean == null) {
            Log.d(TAG, "resetSportStatus--reSetBean is null")
            if (continuation.isActive) {
                continuation.resume(false) { }
            }
        } else {
            Log.d(TAG, "resetSportStatus--res:${reSetBean?.sportType},zi::${getSportType(reSetBean!!.sportType)},ID:${reSetBean!!.sportId}")

            // Stops the sport found by isSportCanStart, using its id and its type as the device gave
            // it (already the SDK's type);
            // the Boolean comes from the ICallback result, independent of whether a record is
            // delivered.
            ServiceSdkCommandV2.sportStopAndGetRecord(
                reSetBean!!.sportId,
                reSetBean!!.sportType,
                object : ICallback {
                    // Only result 1 counts as success; any other code returns false without
                    // sending a stop notification.
                    override fun result(r: Int) {
                        if (r == 1) {
                            if (continuation.isActive) {
                                continuation.resume(true) { }
                            }
                        } else {
                            if (continuation.isActive) {
                                continuation.resume(false) { }
                            }
                        }
                    }
                },
                object : SportRecordCallback {
                    override fun onSportRecord(record: SportRecord?) {
                        if (record == null) return
                        // Maps the type back by searching 1..6 for the first app type whose SDK
                        // type matches: SDK type 9 gives 3, 5 gives 4, and 12 matches nothing and
                        // stays 12. Live samples are attached only if this record's id matches the
                        // current request's.
                        val item = SportRecordItem(
                            macAddress = DeviceManager.mac,
                            dateTime = record.sportId,
                            sportId = record.sportId,
                            // back to the app's type, as every other record carries it
                            sportType = (1..6).firstOrNull { getSportType(it) == reSetBean!!.sportType } ?: reSetBean!!.sportType,
                            startTime = record.startTime,
                            endTime = record.endTime,
                            duration = record.duration,
                            interval = record.interval,
                            steps = record.steps.toInt(),
                            calorie = record.calorie.toInt(),
                            distance = record.distance.toInt(),
                            avgPace = record.avgPace,
                            maxPace = record.maxPace,
                            minPace = record.minPace,
                            avgSpeed = record.avgSpeed,
                            maxSpeed = record.maxSpeed,
                            minSpeed = record.minSpeed,
                            avgCadence = record.avgCadence,
                            maxCadence = record.maxCadence,
                            minCadence = record.minCadence,
                            avgHr = record.avgHr,
                            maxHr = record.maxHr,
                            minHr = record.minHr,
                            status = SPORT_STATUS_DEVICE_UPLOAD,
                            sportDetails = if (mRequest?.sportId == record.sportId) mSportDataList else ArrayList()
                        )
                        HwDispatcher.instance().notificationSender().activeSportRecordNotification(item)
                    }
                })

            continuation.invokeOnCancellation { }
        }
    }

    /**
     * Resets the sample list and paused flag before the SDK call, so they are reset even if the
     * start fails. Polling does not begin here; the caller must also call startSportSyncData.
     */
    suspend fun sportStart(request: SportRequest): Boolean = suspendCancellableCoroutine { continuation ->
        this.mRequest = request
        mSportDataList.clear()
        mSportPaused = false

        Log.d("SportTask", "sportStart()::")
        Log.i(TAG, "sportStart--flutter type:${mRequest!!.sportType},changleType:${getSportType(mRequest!!.sportType)}")

        // The SDK receives the mapped type (for example app type 1 is sent as 10), while mRequest
        // keeps the app's type for notifications.
        ServiceSdkCommandV2.sportStart(
            getSportType(request.sportType), request.sportId,
            object : ICallback {
                override fun result(r: Int) {
                    Log.d("SportTask", "sportStart():result:$r")
                    if (r == 1) {
                        if (continuation.isActive) {
                            continuation.resume(true) { }
                        }
                    } else {
                        // 开启失败了
                        if (continuation.isActive) {
                            continuation.resume(false) { }
                        }
                    }
                }
            }
        )

        continuation.invokeOnCancellation { }
    }

    /**
     * 开始同步运动数据
     */
    fun startSportSyncData() {
        Log.d("SportTask", "startSportSyncData")
        // Removing the pending message first keeps a single polling chain, so calling this twice
        // does not double the poll rate; the first poll comes after 2 seconds.
        mHandler.removeMessages(TYPE_GET_SPORT_DETAIL_EVENT)
        mHandler.sendEmptyMessageDelayed(TYPE_GET_SPORT_DETAIL_EVENT, GET_SPORT_DETAIL_INTERVAL)
    }

    /**
     * Issues one live-data request for the current request; the result arrives later in the
     * callback.
     */
    private fun getSportDetails() {
        if (mRequest == null) {
            Log.i(TAG, "no ongoing sport, pause failed")
            return
        }
        // Skips the SDK call while paused but leaves the next poll scheduled by the handler.
        if (mSportPaused) {
            Log.i(TAG, "sport paused, data pass")
            return
        }
        ServiceSdkCommandV2.getSportLiveData(
            getSportType(mRequest!!.sportType), mRequest!!.sportId,
            object : SportLiveDataCallback {
                override fun onSportLiveData(liveData: SportLiveData) {
                    // A reply can arrive after sportPause succeeded, so the flag is checked again
                    // before the sample is stored.
                    if (mSportPaused) {
                        Log.i(TAG, "sport paused, data pass")
                        return
                    }
                    Log.i(TAG, "flutter type:${mRequest!!.sportType},changleType:${getSportType(mRequest!!.sportType)}")

                    // Status 1 or 2 appends a sample and notifies listeners; 3 ends the session
                    // from the device side; any other status is ignored.
                    if (liveData.sportStatus == 1 ||
                        liveData.sportStatus == 2
                    ) {
                        // Calorie and distance are rounded to the nearest integer, while the step
                        // count goes through toInt.
                        val item = SportDetailItem(
                            sportId = liveData.sportId,
                            time = liveData.time,
                            step = liveData.step.toInt(),
                            calorie = liveData.calorie.roundToInt(),
                            dist = liveData.dist.roundToInt(),
                            pace = liveData.pace.toDouble(),
                            speed = liveData.speed.toDouble(),
                            cadence = liveData.cadence,
                            hr = liveData.hr
                        )
                        mSportDataList.add(item)
                        Log.d("SportTask", "item::$item")
                        HwDispatcher.instance().notificationSender().activeSportDataNotification(item)
                    } else if (liveData.sportStatus == 3) {
                        // sendSportStatus also removes the pending poll, which ends the loop.
                        logBx("设备已停止运动，停止运动计时，结束运动。")
                        sendSportStatus(SPORT_STATUS_DEVICESTOP)
                    }
                }
            })
    }
    /**
     * 指运动暂停
     */
    suspend fun sportPause(): Boolean = suspendCancellableCoroutine { continuation ->
        if (mRequest == null) {
            Log.i(TAG, "no ongoing sport, pause failed")
            if (continuation.isActive) {
                continuation.resume(false) { }
            }
        } else {
            // The callback always resets the flag first, so only result 1 leaves the sport paused;
            // result 3 means the device already stopped and sends a device-stop record.
            ServiceSdkCommandV2.sportPause(
                getSportType(mRequest!!.sportType), mRequest!!.sportId,
                object : ICallback {
                    override fun result(r: Int) {
                        mSportPaused = false
                        if (r == 1) {
                            mSportPaused = true
                        } else if (r == 3) {
                            sendSportStatus(SPORT_STATUS_DEVICESTOP)
                        }

                        Log.i(TAG, "sportPause:::$mSportPaused,r:$r")

                        // Polling is cancelled only on a successful pause; after a failed pause it
                        // keeps running.
                        if (mSportPaused) {
                            mHandler.removeMessages(TYPE_GET_SPORT_DETAIL_EVENT)
                        }

                        if (continuation.isActive) {
                            continuation.resume(mSportPaused) { }
                        }
                    }
                }
            )
            continuation.invokeOnCancellation { }
        }
    }

    /**
     * Fails without calling the SDK unless there is a request and it is currently paused.
     */
    suspend fun sportResume(): Boolean = suspendCancellableCoroutine { continuation ->
        if (mRequest == null) {
            Log.i(TAG, "no ongoing sport, resume failed")
            if (continuation.isActive) {
                continuation.resume(false) { }
            }
        } else {
            if (!mSportPaused) {
                Log.i(TAG, "sport not paused yet, resume failed")
                if (continuation.isActive) {
                    continuation.resume(false) { }
                }
            } else {
                ServiceSdkCommandV2.sportResume(
                    getSportType(mRequest!!.sportType), mRequest!!.sportId,
                    object : ICallback {
                        override fun result(r: Int) {
                            // Assumes the sport is still paused unless the SDK returns 1. The
                            // method returns the negation, so true means resumed.
                            mSportPaused = true
                            if (r == 1) {
                                mSportPaused = false
                                // The pause removed the polling message, so it must be scheduled
                                // again here, with its first poll 2 seconds later.
                                startSportSyncData()
                            } else if (r == 3) {
                                sendSportStatus(SPORT_STATUS_DEVICESTOP)
                            }

                            Log.i(TAG, "sport sportResume  " + r + " ," + !mSportPaused)

                            if (continuation.isActive) {
                                continuation.resume(!mSportPaused) { }
                            }
                        }
                    }
                )

                continuation.invokeOnCancellation { }
            }
        }
    }

    /**
     * The Boolean reflects only the stop result; the record comes later through the record
     * callback, if at all.
     */
    suspend fun sportStop(): Boolean = suspendCancellableCoroutine { continuation ->
        if (mRequest == null) {
            Log.i(TAG, "no ongoing sport, stop failed")
            if (continuation.isActive) {
                continuation.resume(false) { }
            }
        } else {
            ServiceSdkCommandV2.sportStop(
                getSportType(mRequest!!.sportType), mRequest!!.sportId,
                object : ICallback {
                    override fun result(r: Int) {
                        // On failure polling continues, so live samples keep being collected for
                        // the same request.
                        if (r == 1) {
                            mHandler.removeMessages(TYPE_GET_SPORT_DETAIL_EVENT)
                        }

                        Log.i(TAG, "sport sportStop  " + r + " ")

                        if (continuation.isActive) {
                            continuation.resume(r == 1) { }
                        }
                    }
                },
                object : SportRecordCallback {
                    override fun onSportRecord(record: SportRecord?) {
                        if (record == null) return
                        // Unlike resetSportStatus, this uses the request's own app type and always
                        // attaches the collected samples.
                        val item = SportRecordItem(
                            macAddress = DeviceManager.mac,
                            dateTime = record.sportId,
                            sportId = record.sportId,
                            sportType = mRequest!!.sportType,
                            startTime = record.startTime,
                            endTime = record.endTime,
                            duration = record.duration,
                            interval = record.interval,
                            steps = record.steps.toInt(),
                            calorie = record.calorie.toInt(),
                            distance = record.distance.toInt(),
                            avgPace = record.avgPace,
                            maxPace = record.maxPace,
                            minPace = record.minPace,
                            avgSpeed = record.avgSpeed,
                            maxSpeed = record.maxSpeed,
                            minSpeed = record.minSpeed,
                            avgCadence = record.avgCadence,
                            maxCadence = record.maxCadence,
                            minCadence = record.minCadence,
                            avgHr = record.avgHr,
                            maxHr = record.maxHr,
                            minHr = record.minHr,
                            status = SPORT_STATUS_DEVICE_UPLOAD,
                            sportDetails = mSportDataList
                        )
                        HwDispatcher.instance().notificationSender().activeSportRecordNotification(item)
                    }
                })
            continuation.invokeOnCancellation { }
        }
    }

    /**
     * Notifies listeners with a bare record holding only ids, app type and status, then ends
     * polling. It is used when the device reports status 3 and for the device-stop status.
     */
    private fun sendSportStatus(status: Int) {
        if (mRequest == null) {
            Log.i(TAG, "no ongoing sport, stop failed  sendSportStatus")
            return
        }

        val item = SportRecordItem(
            macAddress = DeviceManager.mac,
            dateTime = mRequest!!.sportId,
            sportId = mRequest!!.sportId,
            sportType = mRequest!!.sportType,
            status = status
        )

        HwDispatcher.instance().notificationSender().activeSportRecordNotification(item)

        // Runs after the notification, so a message already queued may still poll once before this
        // takes effect.
        mHandler.removeMessages(TYPE_GET_SPORT_DETAIL_EVENT)
    }

    /**
     * Converts the app's sport type to the SDK's: 1→10, 2→8, 4→5, 5→11, 6→7. Any other value,
     * including 3, becomes 9, so several app types can map to the same SDK type.
     */
    private fun getSportType(type: Int): Int {
        return when (type) {
            1 -> {
                10
            }
            2 -> {
                8
            }
            4 -> {
                5
            }
            5 -> {
                11
            }
            6 -> {
                7
            }
            else -> {
                9
            }
        }
    }
}
