/*
 * Room entity whose primary key is ts, so each ts holds one row; only spo may be null.
 */
package com.mivarex.my_ring.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class MfTrainingHistory(@PrimaryKey var ts:Long, var date:String, var account:String,
                             var duration:Long, var hr:Int, var ftc:Double, var spo:Int?) {
}
