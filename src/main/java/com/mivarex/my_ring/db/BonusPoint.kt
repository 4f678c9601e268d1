/*
 * Room row holding per-account readiness and sleep bonuses, with dateTime as its sole primary key.
 */
package com.mivarex.my_ring.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class BonusPoint(
    //时间
    @PrimaryKey val dateTime: Long,
    //日期
    val date: String,
    //账号
    val account: String,

    val readinessBonus:Int,
    val sleepBonus: Int
)
