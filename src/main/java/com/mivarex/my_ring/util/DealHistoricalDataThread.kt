package com.mivarex.my_ring.util

import com.mivarex.my_ring.db.AppDatabase
import com.mivarex.my_ring.db.Historical
import lib.linktop.carering.api.HistoricalData
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * @param list       历史数据集合
 * @param cb         完成后的回调方法 -> 最后的ts值
 * @param account    正确的账号
 * @param sourceBy   若存在正确的 device address
 * @param sdf        可以将 ts 值转为 Date 的 SimpleDateFormat
 * @param isTimeout  是否超时的状态 -> 如果是 则不修正 ts
 * */
class DealHistoricalDataThread(
        private val list: ArrayList<HistoricalData>,
        private val account: String,
        private val sourceBy: String?,
        private val sdf: SimpleDateFormat,
        private val isTimeout: Boolean,
        private val cb: (Long) -> Unit
) : Thread() {

    override fun run() {
        val size = list.size
        // 时间戳开始错乱的位置，-1 表示无需修正
        var fixStartIndex = -1
        // detect whether ts needs fixing: uuid increases while ts goes back
        if (size > 1) {
            for (i in 1 until size) {
                // Only the first index where uuid rises but ts falls is recorded; any later break
                // in the same list is not looked for.
                if (list[i - 1].uuid < list[i].uuid && list[i - 1].ts > list[i].ts) {
                    fixStartIndex = i
                    break
                }
            }
        }

        if (fixStartIndex > -1 && !isTimeout) {
            // fix ts: count back from the current minute in 5-minute steps
            val now = Calendar.getInstance().apply {
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            val lastIndex = size - 1
            for (j in lastIndex downTo fixStartIndex) {
                // Rewrites from fixStartIndex to the end, ending at the current minute. With
                // lastIndex 9 and fixStartIndex 7: index 9 gets now, 8 gets now-300000, 7 gets
                // now-600000. Records before fixStartIndex keep their ts.
                list[j] = list[j].fixTs(now - (lastIndex - j) * 300000)
            }
        }



        val results = ArrayList<Historical>()
        // On timeout the ts is not fixed, so saving stops before fixStartIndex. That record and
        // those after it are dropped.
        val lastIndex = if (isTimeout && fixStartIndex > -1) {
            fixStartIndex - 1
        } else {
            list.size - 1
        }

        // Computed once per run and shared by every saved record.
        val dateFormat = asSimpleDateFormat()
        for (i in 0..lastIndex) {
            // 只保存佩戴且未充电时的数据
            val historicalData = list[i]
            if (historicalData.charging == 0 && historicalData.worn == 1) {
                val historical = historicalData.toHistorical(account, sourceBy, dateFormat)
                results.add(historical)
            }
        }
        var last = 0L
        if (results.isNotEmpty()) {
            // This is the ts of the last worn, non-charging record, which need not be the last one
            // in the list.
            last = results[results.size - 1].ts
            AppDatabase.singleton.historicalDao?.insert(*results.toTypedArray())
        }
        post {
            // 回调最后一条数据的 ts，无数据时为 0
            cb(last)
        }
    }

    /**
     * Builds a new HistoricalData with only ts replaced. The other fields are passed in
     * constructor order, so they must follow any change to that constructor.
     */
    private fun HistoricalData.fixTs(fixTs: Long): HistoricalData = HistoricalData(
            fixTs,
            uuid,
            charging,
            worn,
            motion,
            heartRate,
            rawHrData,
            hrv,
            spo2,
            rr,
            skinTemperature,
            totalSteps,
            fixedStepVer,
            workout
    )
}
