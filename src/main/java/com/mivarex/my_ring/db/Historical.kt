package com.mivarex.my_ring.db

import androidx.room.Entity
import androidx.room.Index
import com.google.gson.annotations.SerializedName

/**
 * One row per account and timestamp, so inserting an existing ts for that account replaces the
 * stored row. The date index serves month-prefix lookups.
 */
@Entity(indices = [(Index(value = ["date"]))], primaryKeys = ["ts", "account"])
data class Historical(
    @SerializedName("dateTimeStamp") var ts: Long = 0L,
    @SerializedName("date") var date: String,
    var account: String = "",
    var sourceBy: String?,
    var motion: Int,
    var hr: Int = 0,
    @SerializedName("hrSource") var rawHr: String?,
    @SerializedName("hrvSource") var hrv: Int = 0,
    var spo2: Int = 0,
    var steps: Int = 0,
    var skinTc: Double = 0.0,
    var rr: Int? = null,

    val workout: Int? = null,// 是否是Workout/运动记录中的运动, 1 Is Workout; 0 Not Workout; Null means not support;
    val fixedStepVer: Int? = null //Is a fixed data steps calculate version;
)
