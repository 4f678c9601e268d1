/*
 * Reports an ECG session: start, error codes, ECGData batches, then the hrv list, average heart
 * rate and analyze state.
 */
package com.obdevex.ringsdk.ecg

import com.obdevex.ringsdk.bean.ECGData

interface ECGCallback {

    fun onError(errCode: Int)

    fun onStart()

    fun onReceive(list: List<ECGData>)

    fun onFinish(hrv: List<ECGData>, avgHr: Float, analyzeState: Int)

}
