/*
 * Tracks one live sport session on the band, turning cumulative step, calorie and distance samples
 * into running totals. It reports each sample and a final session record through HwDispatcher.
 * initialize registers under a fixed key, sportStart stores the request and uses its sportId as
 * the start time, and pause, resume and stop maintain an active-time accumulator. sportStop also
 * unregisters and sends the SportRecordItem. onGetCurSportData accepts samples only after
 * sportStart and while not paused, and onGetSenserData keeps the latest heart rate to pair with
 * those samples.
 */
package com.mivarex.gswellness.hardware.composer.huadu.diagnosis

import android.util.Log
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.huadu.HDServiceCallbackImpl
import com.mivarex.gswellness.hardware.composer.huadu.RemoteCall
import com.mivarex.gswellness.hardware.composer.huadu.adapter.HDServiceCallbackAdapter
import com.mivarex.gswellness.hardware.composer.huadu.utils.HDDeviceUtils
import com.mivarex.gswellness.hardware.composer.model.SportDetailItem
import com.mivarex.gswellness.hardware.composer.model.SportRecordItem
import com.mivarex.gswellness.hardware.composer.model.SportRequest
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import kotlin.math.abs
import kotlin.math.roundToLong

class SportMonitorTask(
    private val mService: IRemoteService?,
    private val mRemoteCall: RemoteCall,
    private val mServiceCallback: HDServiceCallbackImpl
) : HDServiceCallbackAdapter() {
    companion object {
        private val TAG = SportMonitorTask::class.java.simpleName

        /**
         * A fixed key, unlike the random keys of the sync tasks.
         */
        const val KEY_ACTIVE_SPORT = "active_sport"
    }

    private var mRequest: SportRequest? = null

    private val mSportDataList = ArrayList<SportDetailItem>()

    /**
     * sportStop also sets this flag, so samples arriving after stop are ignored.
     */
    private var mSportPaused: Boolean = false

    private var mStartTime = 0L
    private var mEndTime = 0L

    /**
     * Active time in ms, summed over running segments with paused spans left out.
     */
    private var mSportDuration = 0L

    private var mTotalSteps = 0
    private var mTotalDistance = 0
    private var mTotalCalorie = 0

    /**
     * Raw cumulative values of the previous sample; null means the next sample becomes the
     * baseline and adds nothing to the totals.
     */
    private var mLastSportItem: SportDetailItem? = null

    /**
     * Start of the current running segment in ms; it is 0 while paused, which keeps a second pause
     * or the stop from adding time twice.
     */
    private var mLastSportStartTime = 0L

    private var mLatestHeartBeatValue = 0
    private var mLatestHeartBeatTime = 0L

    fun initialize() {
        mServiceCallback.registerServiceCallback(KEY_ACTIVE_SPORT, this)
    }

    fun sportStart(request: SportRequest) {
        this.mRequest = request
        // sportId is used directly as the session start time in epoch ms.
        this.mStartTime = request.sportId
        this.mLastSportStartTime = this.mStartTime
    }

    fun sportPause() {
        val request = this.mRequest
        if (request == null) {
            Log.i(TAG, "no ongoing sport, pause failed")
            return
        }
        this.mSportPaused = true
        // Clearing the baseline makes the first sample after resume the new baseline, so steps
        // taken while paused are not counted.
        this.mLastSportItem = null
        if (mLastSportStartTime > 0) {
            this.mSportDuration += System.currentTimeMillis() - mLastSportStartTime
        }
        this.mLastSportStartTime = 0L
    }

    fun sportResume() {
        val request = this.mRequest
        if (request == null) {
            Log.i(TAG, "no ongoing sport, resume failed")
            return
        }
        // Resume is accepted only after a pause.
        if (!this.mSportPaused) {
            Log.i(TAG, "sport not paused yet, resume failed")
            return
        }
        this.mSportPaused = false
        this.mLastSportStartTime = System.currentTimeMillis()
    }

    fun sportStop() {
        val request = this.mRequest
        if (request == null) {
            Log.i(TAG, "no ongoing sport, stop failed")
            return
        }

        this.mEndTime = System.currentTimeMillis()
        this.mSportPaused = true

        mServiceCallback.unregisterServiceCallback(KEY_ACTIVE_SPORT)

        // Example: run 60 s, pause, resume, run 30.5 s, then stop: 60000 + 30500 = 90500 ms,
        // reported as 91 s after roundToLong.
        if (mLastSportStartTime > 0) {
            mSportDuration += System.currentTimeMillis() - mLastSportStartTime
        }

        val recordNotification = SportRecordItem(
            mServiceCallback.currentDeviceInfo().macAddress ?: "",
            request.sportId,
            request.sportId,
            request.sportType,
            mStartTime,
            mEndTime,
            (mSportDuration / 1000F).roundToLong(),
            0,
            mTotalSteps,
            mTotalCalorie,
            mTotalDistance,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            mSportDataList
        )

        HwDispatcher.instance().notificationSender().activeSportRecordNotification(recordNotification)
    }

    fun startHeartBeat() {
        Log.i(TAG, "startHeartBeat")
        // mRequest!! throws if this is called before sportStart.
        mRemoteCall.callRemoteSetHeartRateMode(
            mService,
            true,
            0,
            HDDeviceUtils.sportModeAdapt(mRequest!!)
        )
    }

    fun stopHeartBeat() {
        Log.i(TAG, "stopHeartBeat")
        mRemoteCall.callRemoteSetHeartRateMode(
            mService,
            false,
            0,
            HDDeviceUtils.sportModeAdapt(mRequest!!)
        )
    }

    override fun onGetCurSportData(
        type: Int,
        timestamp: Long,
        step: Int,
        distance: Int,
        cal: Int,
        cursleeptime: Int,
        totalrunningtime: Int,
        steptime: Int
    ) {
        if (mRequest == null) {
            Log.i(TAG, "sport has not start yet")
            return
        }

        if (mSportPaused) {
            Log.i(TAG, "sport paused, data pass")
            return
        }

        // Only type 0 samples feed the session.
        if (type != 0) {
            Log.i(TAG, "sport type is running, pass")
            return
        }

        val millisTime = timestamp * 1000

        // Drops samples stamped before the session start.
        if (millisTime < mStartTime) {
            Log.i(TAG, "sport timestamp is less than start time, data invalid")
            return
        }

        val lastSportItem = this.mLastSportItem
        if (lastSportItem == null) {
            this.mLastSportItem = SportDetailItem(
                mRequest!!.sportId,
                millisTime,
                step,
                cal,
                distance
            )
            Log.i(TAG, "record the first data as start one")
            return
        }

        // Device values are cumulative, so totals grow by the difference; a baseline of 100 steps
        // followed by 130 adds 30.
        mTotalSteps += step - lastSportItem.step
        mTotalCalorie += cal - lastSportItem.calorie
        mTotalDistance += distance - lastSportItem.dist

        // use the latest heart rate only if it was measured within 5 seconds of this sample
        val heartBeatValue = if (abs(timestamp - mLatestHeartBeatTime) < 5) {
            mLatestHeartBeatValue
        } else {
            0
        }

        // Time field is elapsed ms: with a start of 1,000,000 ms and a sample at 1,030 s
        // (1,030,000 ms), it is 30,000.
        val sportDetail = SportDetailItem(
            mRequest!!.sportId,
            millisTime - mStartTime,
            mTotalSteps,
            mTotalCalorie,
            mTotalDistance,
            0.0,
            0.0,
            0,
            heartBeatValue
        )
        mSportDataList.add(sportDetail)
        HwDispatcher.instance()
            .notificationSender()
            .activeSportDataNotification(sportDetail)

        // Stores the raw cumulative values, not the totals, as the next baseline.
        this.mLastSportItem = SportDetailItem(
            mRequest!!.sportId,
            millisTime,
            step,
            cal,
            distance
        )
    }

    override fun onGetSenserData(result: Int, timestamp: Long, heartrate: Int, sleepstatus: Int) {
        // Stored whatever the result code; the timestamp is kept as received and compared directly
        // with sport sample timestamps in seconds.
        mLatestHeartBeatValue = heartrate
        mLatestHeartBeatTime = timestamp
    }

}
