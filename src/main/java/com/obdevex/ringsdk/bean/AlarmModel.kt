/*
 * Holds one alarm's settings: ID, duration, repeat days, time, on/off flag, name and operation
 * type. equals and hashCode both cover all seven properties, so changing any one of them makes a
 * different alarm.
 */
package com.obdevex.ringsdk.bean

import java.util.Arrays

data class AlarmModel(
    var id: Int = 0,//最大值四个字节
    var duration: Int = 5,
    var repeats: CharArray = charArrayOf(),
    var time: Long = 0L,
    var isOpen: Int = 0,
    var name: String,
    var opType: Int = 1,//0:未设置 1：设置
) {
    // repeats is an array, so it is compared and hashed by content
    override fun equals(other: Any?): Boolean {
        // Same-instance check; the class check below also rejects null, because null's javaClass
        // is null.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AlarmModel

        if (id != other.id) return false
        if (duration != other.duration) return false
        if (time != other.time) return false
        if (isOpen != other.isOpen) return false
        if (name != other.name) return false
        if (opType != other.opType) return false
        if (!Arrays.equals(repeats, other.repeats)) return false

        return true
    }

    /**
     * Folds in each field with the multiply-by-31 pattern, with repeats last. It uses the same
     * fields as equals, so alarms that are equal get equal hashes.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + duration.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + isOpen.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + opType.hashCode()
        result = 31 * result + Arrays.hashCode(repeats)
        return result
    }
}
