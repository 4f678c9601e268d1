/*
 * Turns the ring SDK's reply to a measurement start into a TrainingResult and posts it through
 * HwDispatcher's notification sender. On success, device measure types 1, 2 and 6 become training
 * types 1, 2 and 3, carrying the measured value with code 0. A successful reply of any other type
 * is posted with code -4, the training type given to the constructor and a value of 0.0. On
 * failure, types 1, 2 and 6 post code -4 with their mapped training type.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import android.util.Log
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.model.TrainingResult
import com.obdevex.ringsdk.measure.MeasureResult
import com.obdevex.ringsdk.measure.MeasureResultCallback

/**
 * trainingType is read only when a successful reply has a measure type other than 1, 2 or 6.
 */
class StartTrainingMeasureCallback(private val trainingType: Int) : MeasureResultCallback {

    override fun measureResult(bean: MeasureResult) {
        Log.i(AizoSDKImpl.TAG, "instant measure start result [$bean]")
        // Inside apply, result and type are read from bean.
        bean.apply {
            var trainingResult: TrainingResult? = null
            if (result) {
                // Measure type 1: heart rate, 2: blood oxygen, 6: body temperature
                when (type) {
                    1 -> {
                        trainingResult =
                            TrainingResult(
                                0,
                                1,
                                bean.heartrate.toDouble()
                            )
                    }
                    2 -> {
                        trainingResult =
                            TrainingResult(
                                0,
                                2,
                                bean.bloodoxygen.toDouble()
                            )
                    }
                    // The device type (6) and the reported training type (3) differ here.
                    6 -> {
                        trainingResult =
                            TrainingResult(
                                0,
                                3,
                                bean.bodytemp.toDouble()
                            )
                    }
                }

                // Null means success with an unmapped type. For example, type 4 with trainingType
                // 5 posts TrainingResult(-4, 5, 0.0).
                if (trainingResult != null) {
                    HwDispatcher.instance().notificationSender().trainingResultNotification(trainingResult)
                } else {
                    trainingResult = TrainingResult(-4, trainingType, 0.0)
                    HwDispatcher.instance().notificationSender().trainingResultNotification(trainingResult)
                }
            } else {
                // On failure the device types 1, 2 and 6 (temperature, as on success) send -4. Any other
                // type sends nothing.
                when (type) {
                    1 -> {
                        trainingResult = TrainingResult(-4, 1, 0.0)
                    }
                    2 -> {
                        trainingResult = TrainingResult(-4, 2, 0.0)
                    }
                    6 -> {
                        trainingResult = TrainingResult(-4, 3, 0.0)
                    }
                }

                if (trainingResult != null) {
                    HwDispatcher.instance().notificationSender().trainingResultNotification(trainingResult)
                }
            }
        }
    }
}
