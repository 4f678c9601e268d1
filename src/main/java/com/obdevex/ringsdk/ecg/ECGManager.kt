/*
 * Runs an ECG measurement session over Bluetooth. startECGMeasurement sends a start request for
 * measure type 4. If byte index 3 of the reply is 0x01, it resets BeEcgDataUtilX, arms a timeout,
 * launches the data observer and calls onStart on every registered callback. stopECGMeasurement
 * sets forceStop, resets the collector, cancels both jobs, then sends a stop request and invokes
 * the caller's lambda. Each start method cancels the job it previously stored before launching a
 * new one, so only the latest timeout, observer and sync-test job is tracked.
 */
package com.obdevex.ringsdk.ecg

import com.android.ktx.coroutinescope.startDelay
import com.android.ktx.coroutinescope.tryAwait
import com.android.ktx.coroutinescope.Ktx
import com.obdevex.aizo.commend.AizoComHelp
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.be.BeEcgDataUtilX
import com.obdevex.ringsdk.be.BleRequestUtil
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.util.TimeUtil
import com.android.ktx.coroutinescope.Ktx.runIo
import kotlinx.coroutines.Job

object ECGManager : BaseManager() {
    /**
     * Error code passed to onError when the timeout block runs.
     */
    val ECG_ERROR_TYPE_TIMEOUT = 0
    /**
     * Error code passed to onError when the start reply is null or its byte at index 3 is not
     * 0x01.
     */
    val ECG_ERROR_TYPE_PARAM_RETURN_ERROR = 1

    //强制停止所有操作
    var forceStop = false
    /**
     * Sent as a single byte in both the start and stop requests.
     */
    internal const val measureType: Int = 4
    /**
     * Milliseconds (90000, i.e. 90 seconds) given to startDelay before callbacks receive
     * ECG_ERROR_TYPE_TIMEOUT.
     */
    internal const val timeOut = 90000L
    private var syncTestJob: Job? = null

    private var timeOutJob: Job? = null
    private var observerJob: Job? = null

    fun initialize(callback: BCallback) {
        aLifeScope.launch {
            val result = Ktx.runIo {
                // The payload is the single byte 1, since the first array is empty. The request
                // waits up to 30000 ms.
                BtHelper.requestHex(ByteUtil.concatAll(byteArrayOf(), byteArrayOf(1)), byteArrayOf(), 30000L, "")
            }.await()
            // Reports success only when a reply arrived and its last byte is 0x01.
            callback.result(result != null && result.last() == 0x01.toByte())
        }
    }

    //取消超时
    fun cancleTimeOut() {
        timeOutJob?.cancel()
    }

    //取开始启动超时倒计时
    fun startTimeOut() {
        // Cancelling first means a restart replaces the running timer instead of adding a second
        // one.
        cancleTimeOut()
        timeOutJob = aLifeScope.launch {
            // The main-thread block reports ECG_ERROR_TYPE_TIMEOUT to each callback and is handed
            // to startDelay along with timeOut.
            val startDeley = startDelay(Ktx.runMain {
                for (i in 0 until Constant.ecgMeasureCallback.size) {
                    Constant.ecgMeasureCallback[i].onError(ECG_ERROR_TYPE_TIMEOUT)
                }
            }, timeOut)
            startDeley.await()
        }
    }

    //取消数据回调监听
    fun cancelObserver() {
        observerJob?.cancel()
    }

    internal fun startObserver() {
        cancelObserver()
        observerJob = aLifeScope.launch {
            // Suspends on IO until BeEcgDataUtilX.startObserver returns. If cancelObserver cancels
            // this job first, the await throws and onFinish is skipped.
            runIo {
                BeEcgDataUtilX.startObserver()
            }.await()
            logIx("$forceStop")
            BeEcgDataUtilX.onFinish()
        }
    }

    //停止ECG的测量
    fun stopECGMeasurement(back: () -> Unit) {
        logIx("---------->stopECGMeasurement")
        // Set first so the sync test loop sees it at the start of its next round.
        forceStop = true
        BeEcgDataUtilX.reset()
        // Each cancel has its own try so a failure in one still lets the other cancel and the stop
        // request run.
        try {
            cancleTimeOut()
        } catch (e: Exception) {
            logIx("--------------->stopECGMeasurement cancleTimeOut:${e}")
        }
        try {
            cancelObserver()
        } catch (e: Exception) {
            logIx("--------------->stopECGMeasurement cancelObserver:${e}")
        }
        // The stop request is sent whatever state the session is in. The back lambda runs after
        // the request finishes, without checking the reply.
        aLifeScope.launch {
            Ktx.runIo {
                BtHelper.requestHex(BleRequestUtil.getMesurementStop(measureType.toByte()), byteArrayOf())
            }.await()
            back.invoke()
        }
    }

    //启动ECG的测量
    fun startECGMeasurement(sync: Boolean = false) {
        cancleTimeOut()
        // Cleared before the start request so an earlier stop doesn't end a new sync test.
        forceStop = false
        aLifeScope.launch {
            val result = Ktx.runIo {
                BtHelper.requestHex(BleRequestUtil.getMesurementStart(measureType.toByte()), byteArrayOf())
            }.await()
            logIx("已发送ECG测量报文")
            if (result == null || result[3] != 0x01.toByte()) {
                runMain {
                    for (i in 0 until Constant.ecgMeasureCallback.size) {
                        logIx("ECG测量报文返回失败，参数有误")
                        Constant.ecgMeasureCallback[i].onError(ECG_ERROR_TYPE_PARAM_RETURN_ERROR)
                    }
                }
                return@launch
            }
            logIx("")
            // The collector is reset before the timer and observer start. Callbacks get onStart
            // only after both are running.
            BeEcgDataUtilX.reset()
            logIx("ECG开始超时倒计时...")
            startTimeOut()
            logIx("ECG开始监听数据回调...")
            startObserver()
            logIx("")
            runMain {
                for (i in 0 until Constant.ecgMeasureCallback.size) {
                    logIx("ECG回调给应用层启动成功！")
                    Constant.ecgMeasureCallback[i].onStart()
                }
            }
            // The sync test runs only when requested, after onStart has been delivered.
            if (sync) startSyncTest()

        }
    }

    fun canSyncTestJob() {
        syncTestJob?.cancel()
    }

    //同步测试
    internal fun startSyncTest() {
        canSyncTestJob()
        // The job runs up to 10 rounds of nine requests. Each request is passed to startDelay with
        // 500 ms and awaited with tryAwait.
        syncTestJob = aLifeScope.launch {
            logIx("开始同步测试..")
            runIo {
                val time = 500L
                repeat(10) {
                    // The check runs only at the start of a round, so a stop during a round lets
                    // that round's remaining requests go out. return@runIo leaves the whole
                    // repeat, not just one round.
                    if (BeEcgDataUtilX.rcvEnd || forceStop) {
                        logIx("停止所有同步压力测试")
                        return@runIo
                    }
                    startDelay(Ktx.runIo {
                        BtHelper.requestHex(
                            ByteUtil.concatAll(
                                byteArrayOf(),
                                AizoComUtil.getTimeByte(TimeUtil.yearMonthDay(2024, 8, 8))
                            )
                        )
                    }, time).tryAwait()

                    startDelay(
                        Ktx.runIo {
                            BtHelper.requestHex(AizoComHelp.getCommod(0x33, 0x33))
                        }, time
                    ).tryAwait()

                    startDelay(
                        Ktx.runIo {
                            // This is the only step using requestVoid. The other steps call
                            // requestHex, but none of their replies are read.
                            BtHelper.requestVoid(AizoComHelp.getWatchInfo(0x02))
                        }, time
                    ).tryAwait()

                    startDelay(
                        Ktx.runIo {
                            BtHelper.requestHex(AizoComHelp.getCommod(0x32, 0x32))
                        }, time
                    ).tryAwait()

                    startDelay(
                        Ktx.runIo {
                            BtHelper.requestHex(byteArrayOf(0x96.toByte(), 0x31))
                        }, time
                    ).tryAwait()

                    startDelay(
                        Ktx.runIo {
                            BtHelper.requestHex(AizoComHelp.getCommod(0x31, 0x35))
                        }, time
                    ).tryAwait()

                    startDelay(
                        Ktx.runIo {
                            BtHelper.requestHex(AizoComHelp.getCommod(0x31, 0x31))
                        }, time
                    ).tryAwait()

                    startDelay(
                        Ktx.runIo {
                            BtHelper.requestHex(AizoComHelp.getCommod(0x81.toByte(), 0x47))
                        }, time
                    ).tryAwait()

                    startDelay(
                        Ktx.runIo {
                            BtHelper.requestHex(AizoComHelp.getCommod(0x95.toByte(), 0x9A.toByte()))
                        }, time
                    ).tryAwait()
                }
            }.await()
            // Logged after all rounds finish or an early exit through rcvEnd or forceStop.
            logIx("开始同步测试结束..")
        }
    }


}
