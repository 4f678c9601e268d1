/*
 * reset must run before each measurement: it clears state, drains stale frames and sets startTime,
 * which anchors every sample's timestamp. startObserver then runs in a coroutine, decoding queued
 * frames until an end frame or ECGManager.forceStop. onFinish afterwards delivers the collected
 * samples with the average heart rate and analysis state.
 */
package com.obdevex.ringsdk.be

import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.bean.ECGData
import com.obdevex.ringsdk.ecg.ECGManager
import kotlinx.coroutines.channels.Channel

/**
 * 心电数据：31 53 包序号(2) 采样率(2) 再每点 2 字节有符号(微伏)；31 54 平均心率 分析状态 表示测量结束。
 * startObserver 收包并回调 onReceive，直到结束帧或强制停止；onFinish 回调全部数据。
 */
object BeEcgDataUtilX {
    @Volatile
    var rcvEnd = false
        private set

    private val frames = Channel<ByteArray>(Channel.UNLIMITED)
    private val all = mutableListOf<ECGData>()
    private var avgHr = 0f
    private var analyzeState = 0
    private var startTime = 0L

    fun reset() {
        rcvEnd = false
        all.clear()
        avgHr = 0f
        analyzeState = 0
        startTime = System.currentTimeMillis()
        while (frames.tryReceive().isSuccess) Unit
    }

    internal fun receive(frame: ByteArray) {
        frames.trySend(frame)
    }

    suspend fun startObserver() {
        for (frame in frames) {
            // forceStop is checked only when a frame arrives, so the loop keeps waiting while none
            // come.
            if (ECGManager.forceStop) return
            if (frame[1] == 0x54.toByte()) {
                avgHr = (frame.getOrElse(2) { 0 }.toInt() and 0xFF).toFloat()
                analyzeState = frame.getOrElse(3) { 0 }.toInt()
                rcvEnd = true
                return
            }
            if (frame.size < 6) continue
            val u = { i: Int -> frame[i].toInt() and 0xFF }
            val pkt = (u(2) shl 8) or u(3)
            val rate = ((u(4) shl 8) or u(5)).coerceAtLeast(1)
            // Pairs start at byte 6, and an odd trailing byte is skipped. offset counts
            // milliseconds from the overall sample index; for example, sample 500 at 250 Hz lands
            // at 2000 ms.
            val list = (6 until frame.size - 1 step 2).mapIndexed { i, at ->
                val offset = (all.size + i) * 1000L / rate
                // The high byte is taken signed, so FF 38 gives -200 µV, stored as -0.2 after
                // dividing by 1000.
                ECGData(startTime + offset, ((frame[at].toInt() shl 8) or u(at + 1)) / 1000f, pkt, offset, rate)
            }
            all.addAll(list)
            ECGManager.runMain { Constant.ecgMeasureCallback.forEach { it.onReceive(list) } }
        }
    }

    fun onFinish() {
        // A snapshot copy, so main-thread callbacks are not affected by later changes to all.
        val data = all.toList()
        ECGManager.runMain { Constant.ecgMeasureCallback.forEach { it.onFinish(data, avgHr, analyzeState) } }
    }
}
