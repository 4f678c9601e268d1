package com.mivarex.my_ring.util

/**
 * Bonus points and dateTime default to 0 when only napCardList is given.
 */
data class NapBonusCard(
    //nap list
    val napCardList: List<SleepNapCard>,
    //Readiness
    val readinessBonusPoints: Int = 0,
    //sleep score
    val sleepBonusPoints: Int = 0,
    //DATE TIME
    val dateTime: Long = 0
)
