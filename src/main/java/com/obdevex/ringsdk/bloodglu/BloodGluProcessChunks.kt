/*
 * Wraps each full 50-sample ppg block as PPGdata, stamped at startTime plus 1000 per block index.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.PPGdata
import com.obdevex.ringsdk.util.TimeUtil

/**
 *   Cut BloodGlu data every 50
 */
internal suspend fun bloodGluProcessChunks(
    startTime: Long,
    ppgDataList: MutableList<PPGdata>
) {
    for ((i, chunk) in BleBloodGluDataUtil.ppg.chunked(50).withIndex()) {
        // Only the last chunk can be short: 120 samples yield two entries.
        if (chunk.size != 50) return
        ppgDataList.add(PPGdata(chunk, TimeUtil.getTimeStr16(startTime + (i * 1000))))
    }
}
