/*
 * Runs the blood glucose feature for a ring: it registers and updates the wearer's profile with a
 * remote service, starts and stops a ring measurement, and turns the collected PPG samples into a
 * risk level. Each callback-based entry point launches on ServiceSdkCommandV2.aLifeScope, does its
 * network or Bluetooth work through Ktx.runIo and hands results back through
 * ServiceSdkCommandV2.runMain. A measurement runs in this order: start, then either the ring's
 * onFinished hook or a six-minute progress animator reaching 100, then processData, which uploads
 * the samples and polls for the day's risk level. The fasting flags, start time and callback set
 * by start are shared state that processData reads later, and reset clears them along with the
 * sample buffer. The upload, poll and token requests go through retryQuest, and creating a user or
 * starting a measurement is gated by checkMacAuthority.
 */
package com.obdevex.ringsdk.bloodglu

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import com.android.ktx.coroutinescope.tryAwait
import com.android.ktx.coroutinescope.Ktx
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.BleRequestUtil
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.be.getCurrentMac
import com.obdevex.ringsdk.bean.BSRiskAnalysisRequest
import com.obdevex.ringsdk.bean.PPGdata
import com.obdevex.ringsdk.bean.RefreshToken
import com.obdevex.ringsdk.bean.RiskLevel
import com.obdevex.ringsdk.bean.UploadPPG
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.BloodGluMeasureCallback
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.ext.toJsonString
import com.obdevex.ringsdk.util.The3rdAuthUtil
import com.obdevex.ringsdk.util.TimeUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BloodGluHelper {
    /**
     * Set by start and read by the animator listener and processData; a null callback makes
     * processData skip the analysis.
     */
    internal var mBloodGLuCallback: BloodGluMeasureCallback? = null
    internal var isFasting = false
    internal var within2HrsMeal = false
    /**
     * Epoch millis taken just before the start command is sent; bloodGluProcess uses it as the
     * start of the window sent to the server, and reset puts it back to 0.
     */
    internal var startTime = 0L
    fun createBloodGluUser(age: Int, gender: Int, height: Int, weight: Float, hasDiabetesFamilyHistory: Boolean, callback: BCallback) {
        ServiceSdkCommandV2.aLifeScope.launch {
            val mac = getCurrentMac()

            // The user is only created once the ring passes the authority check; otherwise the
            // caller gets the denied callback and nothing is sent.
            val hasTrial = checkMacAuthority(mac)
            if (!hasTrial) {
                logIx("该戒指未获得血糖功能授权")
                ServiceSdkCommandV2.runMain(GluAuthorityDeniedCallback(callback))
                return@launch
            }
            logIx("该戒指已获得血糖功能授权")

            val params = mutableMapOf<String, Any>()
            params["cmd"] = "actxcreateActxaUser"
            params["url"] = BleBloodGluDataUtil.gluModel.remoteServiceUrl
            params["applicationid"] = BleBloodGluDataUtil.gluModel.applicationId
            params["key"] = BleBloodGluDataUtil.gluModel.authKey
            params["secret"] = BleBloodGluDataUtil.gluModel.authKeySecret
            params["age"] = age
            params["gender"] = if (gender == 1) "" else ""
            params["weight"] = weight
            params["height"] = height
            params["family_history"] = if (hasDiabetesFamilyHistory) 1 else 0
            params["high_cholesterol"] = 0
            val task = Ktx.runIo {
                ServiceSdkCommandV2.createBloodGluUserRequest(params)
            }

            val result = task.tryAwait()

            // Device activation runs whether or not user creation succeeded, and only when the
            // locally saved state is "0" and device details are known.
            if (LocalSave.deviceActivate.glu_activate_state == "0") {
                if (DeviceManager.watchAbout != null) {
                    logBx("设置设备血糖功能未激活，则设置设备血糖功能已激活并上报服务器")
                    val activateDeviceTask = Ktx.runIo {
                        ServiceSdkCommandV2.activateBloodGluDevice()
                    }
                    activateDeviceTask.await()
                } else {
                    logBx("开始上报服务器失败,设备信息为空!请绑定设备获取!..")
                }
            } else {
                logBx("血糖本地保存变量已激活，不再上报服务器")
            }

            logBx("createGluUser result $result")
            // The saved id and token are what start and the upload and poll requests read later; a
            // failed creation leaves any earlier values in place.
            if (result != null) {
                LocalSave.gluUserId = result.userID
                LocalSave.gluToken = result.token
            }

            ServiceSdkCommandV2.runMain(CreateUserResultCallback(callback, result))
        }
    }

    /**
     * Progress runs linearly from 0 to 100 over 360000 ms, so each step takes 3.6 seconds and 50
     * is reached after three minutes. Reaching 100 means the ring never signalled completion, so
     * the collected data is processed anyway.
     */
    private val animator: ValueAnimator by lazy {
        ValueAnimator.ofInt(0, 100).apply {
            addUpdateListener {
                val progress = it.animatedValue as Int
                mBloodGLuCallback?.onMeasureProgress(progress)
                if (progress == 100) {
                    logBx("倒计时6分钟结束，没有收到戒指结束，尝试处理数据")
                    processData()
                }
            }
            interpolator = LinearInterpolator()
            duration = 360000
        }
    }

    fun start(isFasting: Boolean, within2HrsMeal: Boolean, callback: BloodGluMeasureCallback) {
        // Clears the previous run first, so a stale countdown or old samples cannot carry over
        // into this measurement.
        reset()
        mBloodGLuCallback = callback

        this.isFasting = isFasting
        this.within2HrsMeal = within2HrsMeal


        ServiceSdkCommandV2.aLifeScope.launch {
            val mac = getCurrentMac()

            val hasTrial = checkMacAuthority(mac)
            if (!hasTrial) {
                logIx("该戒指未获得血糖功能授权")
                ServiceSdkCommandV2.runMain(BloodGluHelperStartFailHelperLambda(this@BloodGluHelper))
                return@launch
            }
            logIx("该戒指已获得血糖功能授权")

            val userId = LocalSave.gluUserId
            // -1 marks that no glucose user has been created yet, so the measurement is refused.
            if (userId == -1L) {
                ServiceSdkCommandV2.runMain(BloodGluHelperStartFail1(this@BloodGluHelper))
                logIx("please create user first")
                return@launch
            }


            startTime = System.currentTimeMillis()

            val task = Ktx.runIo {
                startMeasure()
            }

            val result = task.await()

            // Byte 3 of the reply is 1 when the ring has started measuring; otherwise (no finger) or
            // with no reply the start failed and no countdown runs.
            if (result != null && result.size > 3 && result[3].toInt() == 1) {
                ServiceSdkCommandV2.runMain(BloodGluHelperStartSuccessLambda(this@BloodGluHelper))
                ServiceSdkCommandV2.runMain { animator.start() }
            } else {
                ServiceSdkCommandV2.runMain(BloodGluHelperStartFail2(this@BloodGluHelper))
            }


        }


        // Replaced on every start. cancel stops the animator without jumping to its end value, so
        // the listener's own processData call does not also fire; progress is reported as 100 by
        // hand instead.
        BleBloodGluDataUtil.onFinished = {
            logBx("")
            animator.cancel()

            mBloodGLuCallback?.onMeasureProgress(100)
            ServiceSdkCommandV2.aLifeScope.launch {
                processData()
            }
        }
    }

    fun stop(callback: BCallback) {

        ServiceSdkCommandV2.aLifeScope.launch {
            val task = Ktx.runIo {
                stopMeasure()
            }

            val result = task.await()
            // State is only cleared when the ring answered; the callback receives the reply either
            // way, null or not.
            if (result != null) {
                reset()
            }
            ServiceSdkCommandV2.runMain(BloodGluHelperStopResult(callback, result))
        }


    }

    internal suspend fun startMeasure(): ByteArray? {
        // Empties the sample buffer before the ring starts sending, so only this run's samples are
        // counted.
        BleBloodGluDataUtil.reset()

        val task = Ktx.runIo {
            BtHelper.requestHex(
                BleRequestUtil.getMesurementStart(
                    measureType.toByte()
                ), byteArrayOf(), ""
            )
        }

        val response = task.await()

        return response
    }

    private val measureType: Int = 8
    suspend fun stopMeasure(): ByteArray? {
        val task = Ktx.runIo {
            BtHelper.requestHex(BleRequestUtil.getMesurementStop(measureType.toByte()), byteArrayOf(), "")
        }

        return task.tryAwait()
    }

    /**
     * Unlike creation, no authority check is made here, and the ring's MAC address is sent with
     * the profile.
     */
    fun updateBloodGluUser(age: Int, gender: Int, height: Int, weight: Float, hasDiabetesFamilyHistory: Boolean, callback: BCallback) {

        ServiceSdkCommandV2.aLifeScope.launch {
            val params = mutableMapOf<String, Any>()
            params["cmd"] = "actxupdateActxaUser"
            params["url"] = BleBloodGluDataUtil.gluModel.remoteServiceUrl
            params["applicationid"] = BleBloodGluDataUtil.gluModel.applicationId
            params["key"] = BleBloodGluDataUtil.gluModel.authKey
            params["secret"] = BleBloodGluDataUtil.gluModel.authKeySecret
            params["age"] = age
            params["gender"] = if (gender == 1) "" else ""
            params["weight"] = weight
            params["height"] = height
            params["family_history"] = if (hasDiabetesFamilyHistory) 1 else 0
            params["high_cholesterol"] = 0
            params["macaddress"] = getCurrentMac()

            val task = Ktx.runIo {
                ServiceSdkCommandV2.updateBloodGluUserRequest(params)
            }

            val result = task.tryAwait()

            ServiceSdkCommandV2.runMain(BloodGluHelperUpdateResult(callback, result))
        }
    }

    /**
     * If fewer PPG samples than this are buffered, processing ends with the too-short callback
     * before anything is uploaded.
     */
    private val least_data_num: Int = 240

    /**
     * Returns the risk level only when all three stages pass: enough samples, an upload id and a
     * matching result. Each failure posts its own callback and returns null, so processData
     * reports nothing further in those cases.
     */
    internal suspend fun bloodGluProcess(isFasting: Boolean, within2HrsMeal: Boolean, startTime: Long, callback: BloodGluMeasureCallback): RiskLevel? {
        val data = ArrayList<PPGdata>()
        Ktx.runIo {
            bloodGluProcessChunks(startTime, data)
        }.await()

        if (BleBloodGluDataUtil.ppg.size < least_data_num) {

            ServiceSdkCommandV2.runMain(BloodGluProcessTooShort(callback))
            return null
        }

        // The window sent is fixed: the end time is always startTime plus 300000 ms (five
        // minutes), whatever the real length of the run.
        val measurementBean = BSRiskAnalysisRequest(
            isFasting,
            within2HrsMeal,
            TimeUtil.getTimeStr2(startTime),
            TimeUtil.getTimeStr2(startTime + 300000),
            BleBloodGluDataUtil.gluModel.modelId,
            BleBloodGluDataUtil.gluModel.dataBits,
            data
        )

        val measurementId = uploadPPGGetId(measurementBean)
        if (measurementId == null || measurementId.isEmpty()) {

            ServiceSdkCommandV2.runMain(BloodGluProcessCommitError(callback))
            return null
        } else {
            val riskLevel = getCurrentDayRiskLevel(callback)
            // A risk level whose measurement id differs from the one just uploaded belongs to
            // another measurement that day, so it is treated as no result.
            if (riskLevel == null || riskLevel.measurement_data.measurement_id != measurementId) {
                ServiceSdkCommandV2.runMain(BloodGluProcessNoResult(callback))
                return null
            } else {
                return riskLevel
            }
        }
    }

    /**
     * Any exception while building or sending the upload becomes null, which bloodGluProcess
     * reports as a commit error.
     */
    private suspend fun uploadPPGGetId(bean: BSRiskAnalysisRequest): String? {
        return try {
            val params = mapOf(
                "cmd" to "actxuploadUserPPG",
                "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                "key" to BleBloodGluDataUtil.gluModel.authKey,
                "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                "jwtusertoken" to LocalSave.gluToken,
                "deviceid" to bean.deviceId,
                "macaddress" to getCurrentMac(),
                "fasting" to if (bean.fasting) 1 else 0,
                "" to if (bean.within2HrsMeal) 1 else 0,
                "starttime" to bean.start,
                "endtime" to bean.end,
                "nBit" to bean.nBit,
                "" to bean.ppgData
            )

            val task = Ktx.runIo {
                val params1 = toJsonString(params)
                retryQuest<UploadPPG>(params1)
            }

            val result = task.tryAwait()

            result?.measurement_id

        } catch (e: Exception) {
            null
        }
    }

    /**
     * Makes at most three polls after a fixed 30-second wait. A poll counts as failed when
     * retryQuest returns null, the result is not yet complete, or an exception is thrown, and each
     * failure waits 10 seconds. If all three fail, null is returned.
     */
    private suspend fun getCurrentDayRiskLevel(callback: BloodGluMeasureCallback): RiskLevel? {
        val params = mutableMapOf<String, Any>()
        params["cmd"] = "actxugetCurrentDayRiskLevel"
        params["url"] = BleBloodGluDataUtil.gluModel.remoteServiceUrl
        params["applicationid"] = BleBloodGluDataUtil.gluModel.applicationId
        params["key"] = BleBloodGluDataUtil.gluModel.authKey
        params["secret"] = BleBloodGluDataUtil.gluModel.authKeySecret
        params["jwtusertoken"] = LocalSave.gluToken ?: ""
        params["deviceid"] = BleBloodGluDataUtil.gluModel.modelId
        params["macaddress"] = getCurrentMac()

        // give the server time to analyse the uploaded data before polling
        delay(30000)

        // a failed request, or one with no completed result, pauses and counts towards the limit
        var errorCount = 0
        var resultRisk: RiskLevel? = null
        while (errorCount < 3) {
            try {
                val task = Ktx.runIo {
                    val params1 = toJsonString(params)
                    retryQuest<RiskLevel>(params1)
                }

                val result: RiskLevel? = task.await()
                if (result != null) {
                    if (result.measurement_data.completed_progress) {
                        logBx("getRiskLevel  responseBody$result")

                        resultRisk = result
                        break
                    }
                }
                // Reached only for a missing or incomplete result; throwing sends this poll
                // through the same wait and count as a failed request.
                error("no completed risk level yet")
            } catch (e: Exception) {
                delay(10000)
                errorCount++
                if (errorCount == 2) {
                    ServiceSdkCommandV2.runMain(BloodGluProcessNoResult(callback))
                }
            }

        }
        return resultRisk
    }

    /**
     * Only returns the new token; storing it in LocalSave is left to the caller.
     */
    suspend fun refreshToken(userid: Long): String? {
        val params: Map<String, Any> = mapOf(
            "cmd" to "actxgetRefreshUserToken",
            "userID" to userid,
            "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
            "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
            "key" to BleBloodGluDataUtil.gluModel.authKey,
            "secret" to BleBloodGluDataUtil.gluModel.authKeySecret
        )

        val task = Ktx.runIo {
            val params1 = toJsonString(params)
            retryQuest<RefreshToken>(params1)
        }
        val result = task.await()

        if (result?.token != null) {
            return result.token
        }

        return null
    }


    /**
     * Makes up to three attempts and waits a second after each one that returns null or throws, so
     * three failures add three seconds of delay. An IllegalArgumentException stops the loop at
     * once. The function is inline and reified so that the response type reaches
     * retryQuestRequest.
     */
    internal suspend inline fun <reified T> retryQuest(params: String): T? {
        var errorCount = 0
        val maxRetry = 3
        var responseData: T? = null

        do {
            try {
                val task = Ktx.runIo {
                    ServiceSdkCommandV2.retryQuestRequest<T>(params)
                }

                val result: T? = task.await()

                if (result != null) {
                    logBx("response $result  retry$errorCount")
                    responseData = result
                    break
                }
            } catch (e: Exception) {
                logBx("request error $e  maxRetry$maxRetry  currentRetry$errorCount")
                e.printStackTrace()
                if (e is IllegalArgumentException) break
            }

            delay(1000)
            errorCount++
        } while (errorCount < maxRetry)

        return responseData

    }

    suspend fun checkMacAuthority(mac: String?): Boolean {


        // The locally cached list of authorized MACs is checked first. The server is only asked on
        // a miss, and a positive answer (glu_state not 0) is added to the cache so later checks
        // skip the request.
        var hasAuth = The3rdAuthUtil.checkGluAuthoriyState(getCurrentMac())
        if (!hasAuth) {
            val task = Ktx.runIo {
                ServiceSdkCommandV2.fetchDeviceAuthResult()
            }

            val result1 = task.await()
            hasAuth = result1 != null && result1.glu_state != 0
            if (hasAuth) {
                The3rdAuthUtil.addGluAuthorizedMac(getCurrentMac())
            }
        }
        if (!hasAuth) {
            logIx("该戒指未获得血糖功能授权")
            return false
        }
        logIx("该戒指已获得血糖功能授权")
        return true
    }

    fun checkDeviceGluAuthority(mac: String, callback: BCallback) {
        ServiceSdkCommandV2.aLifeScope.launch {
            try {
                // Any exception during the check is reported to the caller as denied rather than
                // propagated.
                val checkMacAuthority = checkMacAuthority(mac)
                ServiceSdkCommandV2.runMain(GluAuthorityResultCallback(callback, checkMacAuthority))
            } catch (e: Exception) {
                ServiceSdkCommandV2.runMain(GluAuthorityDeniedCallback(callback))
            }
        }
    }

    /**
     * Can be reached from both the animator and the onFinished hook. It tells the callback that
     * processing began, then runs bloodGluProcess and reports success only for a non-null risk
     * level.
     */
    internal fun processData() {
        ServiceSdkCommandV2.runMain {
            mBloodGLuCallback?.onProcessData()
        }
        ServiceSdkCommandV2.aLifeScope.launch {
            val task = Ktx.runIo {
                mBloodGLuCallback?.let { bloodGluProcess(isFasting, within2HrsMeal, startTime, it) }
            }

            val result = task.await()
            if (result != null) {
                ServiceSdkCommandV2.runMain(ProcessDataSuccess(this@BloodGluHelper, result))
            }
        }
    }

    private fun reset() {
        // The animator is cancelled on the main thread, while the fields and the buffer are
        // cleared at once on the calling thread.
        ServiceSdkCommandV2.runMain {
            animator.cancel()
        }
        isFasting = false
        within2HrsMeal = false
        startTime = 0L
        BleBloodGluDataUtil.reset()
    }


}
