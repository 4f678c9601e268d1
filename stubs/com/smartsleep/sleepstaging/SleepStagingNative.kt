// Stand-in for the sleep-staging library (a native library that cannot load on a JVM): the members
// the app calls, computing the sleep periods and their stages from the rows it is given. A period
// is a run of low-motion readings (gaps of up to 30 minutes joined) of at least 20 minutes; one
// shorter than 3 hours is a nap, a longer one is staged reading by reading: moving is wake, a
// heart rate at the period's resting level with a high HRV is deep sleep (NREM3), a heart rate above
// the period's average with a low HRV is REM, the rest light sleep (NREM1).
package com.smartsleep.sleepstaging

/** One reading, as the database gives it ("select ts,motion,hr,hrv"); hr 0 = out of band. */
data class HealthData(val ts: Long, val motion: Int, val hr: Int, val hrv: Int)

enum class SleepStagingType { WAKE, REM, NREM1, NREM3, NAP }

/** A sleep period (its stages in stagingList), or one stage of a period. */
data class StagingData(
    val startTime: Long,
    val endTime: Long,
    val stagingType: SleepStagingType,
    val stagingList: List<StagingData> = emptyList()
)

class SleepStagingResult(val averageHeartRate: Int, val restingHeartRate: Int, val stagingList: List<StagingData>)

object SleepStagingNative {
    private const val REST_MOTION = 60
    private const val MINUTE = 60_000L
    private const val MAX_GAP = 30 * MINUTE
    private const val MIN_PERIOD = 20 * MINUTE
    private const val MIN_MAIN_SLEEP = 3 * 60 * MINUTE

    fun analysis(data: List<HealthData>): SleepStagingResult {
        val rows = data.sortedBy { it.ts }
        val hrs = rows.map { it.hr }.filter { it > 0 }.sorted()
        val average = if (hrs.isEmpty()) 0 else hrs.average().toInt()
        // resting heart rate: the mean of the lowest tenth of the readings
        val resting = if (hrs.isEmpty()) 0 else hrs.take((hrs.size / 10).coerceAtLeast(1)).average().toInt()
        val periods = ArrayList<StagingData>()
        var run = ArrayList<HealthData>()
        for (row in rows + HealthData(Long.MAX_VALUE, Int.MAX_VALUE, 0, 0)) {
            if (row.motion < REST_MOTION && (run.isEmpty() || row.ts - run.last().ts <= MAX_GAP)) {
                run.add(row)
            } else if (row.motion >= REST_MOTION && run.isNotEmpty() && row.ts - run.last().ts <= MAX_GAP) {
                continue
            } else {
                period(run)?.let { periods.add(it) }
                run = if (row.motion < REST_MOTION) arrayListOf(row) else ArrayList()
            }
        }
        return SleepStagingResult(average, resting, periods)
    }

    private fun period(run: List<HealthData>): StagingData? {
        if (run.size < 2 || run.last().ts - run.first().ts < MIN_PERIOD) return null
        val start = run.first().ts
        val end = run.last().ts
        if (end - start < MIN_MAIN_SLEEP) {
            return StagingData(start, end, SleepStagingType.NAP, listOf(StagingData(start, end, SleepStagingType.NAP)))
        }
        val hrs = run.map { it.hr }.filter { it > 0 }
        val avgHr = if (hrs.isEmpty()) 0.0 else hrs.average()
        val lowHr = if (hrs.isEmpty()) 0.0 else hrs.sorted().let { it[it.size / 4] }.toDouble()
        val hrvs = run.map { it.hrv }.filter { it > 0 }
        val avgHrv = if (hrvs.isEmpty()) 0.0 else hrvs.average()
        val stages = ArrayList<StagingData>()
        for (i in 0 until run.size - 1) {
            val row = run[i]
            val type = when {
                row.motion >= REST_MOTION / 2 -> SleepStagingType.WAKE
                row.hr in 1..lowHr.toInt() && row.hrv >= avgHrv -> SleepStagingType.NREM3
                row.hr > avgHr && row.hrv in 1 until avgHrv.toInt() -> SleepStagingType.REM
                else -> SleepStagingType.NREM1
            }
            val last = stages.lastOrNull()
            if (last != null && last.stagingType == type) {
                stages[stages.size - 1] = last.copy(endTime = run[i + 1].ts)
            } else {
                stages.add(StagingData(row.ts, run[i + 1].ts, type))
            }
        }
        return StagingData(start, end, SleepStagingType.NREM1, stages)
    }
}
