/*
 * Handles the ring SDK's reply to a measurement stop with the same mapping as
 * StartTrainingMeasureCallback; only the log text differs. A successful reply of type 1, 2 or 6
 * posts training type 1, 2 or 3 with code 0 and the measured value. A successful reply of any
 * other type posts code -4 with the constructor's trainingType and 0.0. A failed reply posts code
 * -4 only for the three known types.
 */
package com.mivarex.gswellness.hardware.composer.aizo

import android.util.Log
import com.mivarex.gswellness.hardware.composer.control.HwDispatcher
import com.mivarex.gswellness.hardware.composer.model.TrainingResult
import com.obdevex.ringsdk.measure.MeasureResult
import com.obdevex.ringsdk.measure.MeasureResultCallback

/**
 * trainingType is the fallback training type for a successful reply whose measure type is not
 * mapped.
 */
class StopTrainingMeasureCallback(private val trainingType: Int) : MeasureResultCallback {

    override fun measureResult(bean: MeasureResult) {
        Log.i(AizoSDKImpl.TAG, "instant measure stop result [$bean]")
        // result, type and the measured fields all come from bean.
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
                    // Mapping 6 to 3 keeps temperature's training type the same as in the start
                    // callback.
                    6 -> {
                        trainingResult =
                            TrainingResult(
                                0,
                                3,
                                bean.bodytemp.toDouble()
                            )
                    }
                }

                // Null here means the type was not 1, 2 or 6. For example, type 9 with
                // trainingType 2 posts TrainingResult(-4, 2, 0.0).
                if (trainingResult != null) {
                    HwDispatcher.instance().notificationSender().trainingResultNotification(trainingResult)
                } else {
                    trainingResult = TrainingResult(-4, trainingType, 0.0)
                    HwDispatcher.instance().notificationSender().trainingResultNotification(trainingResult)
                }
            } else {
                // A failed result notifies only for device types 1, 2 and 6 (temperature, as on
                // success). Other types are dropped silently.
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
