/*
 * Splits a packet of emotion data blocks, each starting with a two-byte length, into timed PPI
 * series. Each new series goes to a remote mood analysis call, and the first result becomes an
 * EmotionModel. handlePpiData walks the blocks by offset and skips any block too short to hold PPI
 * values. It compares each block's measurement time with lastMeasureId, so blocks already reported
 * are only logged. When the walk ends, the collected models go to every registered emotion
 * callback on the main thread, and the call waits for that before returning.
 */
package com.obdevex.ringsdk.emotion

import com.android.ktx.coroutinescope.tryAwait
import com.android.ktx.coroutinescope.Ktx
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toIntSmall
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.be.BeDataReceive
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.bean.EmotionModel
import com.obdevex.ringsdk.ext.cleanDay
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.toDataString
import com.obdevex.ringsdk.ext.toJsonString
import com.android.ktx.coroutinescope.Ktx.runMain

object BePpiDataUtil {

    /**
     *
     * 日志显示数据块总长度
     * 数据块总长度len：占2个字节
     * szData数据格式：数据块长度len:2 + 测量时间ts:6 + 单ppi数据字节数:1 + ppi数据系数:1 + 未解析字段:6 + ppi数据ppis:整个数据块长度-16
     */
    suspend fun handlePpiData(dataType: Int, pktBytes: ByteArray, lastMeasureId: Long): Int {
        logBx(this, "情绪PPI数据解析, 数据块总长度=${pktBytes.size}")
        // A packet shorter than one 16-byte header returns 0 without calling any callback. Every
        // other path returns 1 after delivering the list, even when the list is empty.
        if (pktBytes.size < 16) {
            return 0
        }
        // Reading the first length is in bounds here because the packet has at least 16 bytes.
        var length: Int = getPktDataLength(pktBytes, 0)
        var offset = 0
        logBx(this, "开始解析情绪PPI数据, 数据起始位置=${offset}, 数据块长度=${length}")
        val emotionList = arrayListOf<EmotionModel>()
        var index = 0
        // The whole declared block must fit in the packet. A block whose length runs past the end
        // stops the walk, and its bytes are dropped.
        while (offset + length <= pktBytes.size) {
            if (length == 0) {
                logBx(this, "数据长度为0, 结束情绪数据处理, 当前位置=${offset}")
                // A zero length ends parsing, and blocks already analysed are still delivered.
                break
            } else if (length <= 16) {
                // A block of 16 bytes or fewer has only a header and no PPI values. It is stepped
                // over, and the next length is read only if two bytes remain.
                offset += length
                if (offset + 2 > pktBytes.size) {
                    logBx(this, "数据长度已越界, 结束情绪数据处理, 当前位置=${offset}")
                    break
                }
                length = getPktDataLength(pktBytes, offset)
                logBx(this, "本情绪数据长度<=16, 无PPI数据, 直接取下一个情绪数据, 数据起始位置=${offset}, 数据块长度=${length}")
                continue
            }
            index ++
            val curData = ByteArray(length)
            System.arraycopy(pktBytes, offset, curData, 0, length)
            val ppiLen = length - 16
            val ppiList : ArrayList<PpiItemBean> = arrayListOf()
            // The six fields are the length, a 6-byte time, bytes per value, a ratio, 6 unused
            // bytes and a PPI payload of length minus 16.
            val blockFields = curData.split(intArrayOf(2, 6, 1, 1, 6, ppiLen))
            val szTime = AizoComUtil.getTimeLong(blockFields[1])
            var bytesPerPpi=2
            var ratio=1
            // The defaults of 2 bytes per value and ratio 1 are replaced only when
            // BeDataReceive.isAllNull2 reports neither one-byte field.
            if ((!BeDataReceive.isAllNull2(blockFields[2]))&&(!BeDataReceive.isAllNull2(blockFields[3]))) {
                bytesPerPpi=blockFields[2].toIntBig()
                ratio=blockFields[3].toIntBig()
            }
            val ppiBytes = blockFields[5]
            logBx(this, "第${index}个情绪数据, 数据起始位置=${offset}, 测量时间=${szTime}, 数据块长度=${length}, 单PPI数据字节数=${bytesPerPpi}, PPI数据系数=${ratio}, PPI数据长度=${ppiLen}")
            // Trailing bytes that do not fill a whole value are ignored. For example, a 41-byte
            // block gives 25 PPI bytes and, with bytesPerPpi 2, 12 values.
            var count = if (bytesPerPpi > 0) ppiBytes.size / bytesPerPpi else 0
            var timestamp=szTime
            for (i in 0 until count) {
                var ppiValueBytes = ByteArray(bytesPerPpi)
                System.arraycopy(ppiBytes, i * bytesPerPpi, ppiValueBytes, 0, bytesPerPpi)
                // Each scaled value is added to a running time, so an item's time is the block
                // time plus all values so far. For example, time 1000 with values 800 and 820 at
                // ratio 1 gives times 1800 and 2620.
                var ppi=ppiValueBytes.toIntBig()*ratio
                timestamp+=ppi
                ppiList.add(PpiItemBean(timestamp.toString(),ppi.toString()))
            }

            logBx(this, "第${index}个情绪数据, 数据起始位置=${offset}, 测量时间=${szTime.toDataString("yyyy-MM-dd HH:mm:ss")}, 数据块长度=${length}, PPI数据长度=${ppiLen}, PPI数据个数=${ppiList.size}, PPI数据=${ppiList.toJsonString()}")
            // Only blocks strictly newer than lastMeasureId are analysed. A block with an equal
            // time counts as already reported.
            if(szTime>lastMeasureId){
                //调用upmood分析API
                logBx(this, "请求upmood分析API")
                if (ppiList.size > 1) {
                    ppiList.sortBy { it.timestamp }
                }
                // The request runs through Ktx.runIo, and this coroutine suspends on tryAwait, so
                // blocks are analysed one after another.
                val req = Ktx.runIo {EmotionHttp.request(ppiList)}.tryAwait()
                // A null or empty result adds no model for this block.
                if (!req.isNullOrEmpty()) {
                    /**
                     * 注: 只取第0条结果
                     */
                    val emotionResult = req[0]
                    val stress = MoodAlgorithm.UpmoodStressMap(emotionResult.stress_level)
                    val valence = MoodAlgorithm.UpmoodValenceMap(emotionResult.valence_level)
                    val emotionLevel = MoodAlgorithm.emotionLabel2EmotionLevel(emotionResult.emotion_label)
                    // Fatigue is computed from the raw stress level and the mapped valence, not
                    // the mapped stress.
                    val fatigue = MoodAlgorithm.calcuFatigue(emotionResult.stress_level, valence)
                    val fatigueLevel = MoodAlgorithm.fatigue2FatigueLevel(fatigue)
                    logBx(this, "第${index}个情绪数据分析结果, 测量时间=${szTime.toDataString("yyyy-MM-dd HH:mm:ss")}" +
                            ", stressRaw=${emotionResult.stress_level}, stress=${stress}, stressLabel=${emotionResult.stress_label}" +
                            ", valenceRaw=${emotionResult.valence_level}, valence=${valence}" +
                            ", emotionLabel=${emotionResult.emotion_label}, emotionLevel=${emotionLevel}" +
                            ", fatigue=${fatigue}, fatigueLevel=${fatigueLevel}")
                    // The address is read from currentMac when the model is built, and date is the
                    // block time passed through cleanDay.
                    val mood = EmotionModel(
                        address = currentMac,
                        datetime = szTime,
                        date = szTime.cleanDay(),
                        stress = stress,
                        valence = valence,
                        emotionLevel = emotionLevel,
                        rpe = fatigue
                    )
                    logBx(this, "生成Mood对象, 测量时间=${szTime.toDataString("yyyy-MM-dd HH:mm:ss")}")
                    emotionList.add(mood)
                    logBx(this, "保存数据成功, 测量时间=${szTime.toDataString("yyyy-MM-dd HH:mm:ss")}")
                }
            }else{
                logBx(this, "本地时间已经回调过，measureTime ${szTime}")
            }
            offset+=length
            // When fewer than two bytes remain, length keeps its old value, which is above 16. The
            // loop condition then fails and the walk ends.
            if (offset + 2 > pktBytes.size) {
                logBx(this, "数据长度已越界, 结束情绪数据处理, 当前位置=${offset}")
            } else {
                length = getPktDataLength(pktBytes, offset)
                logBx(this, "下一个情绪数据, 数据起始位置=${offset}, 数据块长度=${length}")
            }
        }
        // Delivery waits on await, so handlePpiData returns only after every callback has run on
        // the main thread.
        runMain {
            Constant.emotionCallback.forEach {
                it.onEmotions(emotionList)
            }
        }.await()
        return 1
    }
    /**
     * The caller must leave two bytes at startIndex, or System.arraycopy throws
     * IndexOutOfBoundsException. The two bytes are decoded with toIntBig.
     */
    fun getPktDataLength(pktBytes: ByteArray,startIndex:Int): Int {
        val lengthBytes=ByteArray(2)
        System.arraycopy(pktBytes, startIndex, lengthBytes, 0,2)
        return lengthBytes.toIntBig()
    }
    /**
     * This is the same two-byte read decoded with toIntSmall. handlePpiData does not call it.
     */
    fun getPktDataLength_LittleEnd(pktBytes: ByteArray,startIndex:Int): Int {
        val lengthBytes=ByteArray(2)
        System.arraycopy(pktBytes, startIndex, lengthBytes, 0,2)
        return lengthBytes.toIntSmall()
    }
}
