package com.mivarex.my_ring.sleep

const val DATA_TYPE_DURATION = 0
const val DATA_TYPE_DEEP_DURATION = 1
const val DATA_TYPE_QUALITY_DURATION = 2
const val DATA_TYPE_HR_DIP = 3//Heart rate
const val DATA_TYPE_HRV = 4//heart rate variability
const val DATA_TYPE_HEALTH_BR = 5//Breathing Rate
const val DATA_TYPE_HEALTH_SPO2 = 6//Blood oxygen
const val DATA_TYPE_SLEEP = 7
const val DATA_TYPE_FTC = 8
const val DATA_TYPE_HR = 9// Heart rate from day

/**
 * Minimum item counts for the daily, weekly and monthly ranges.
 */
const val DAILY_ITEM_COUNT_MIN = 7
const val WEEKLY_ITEM_COUNT_MIN = 8
const val MONTHLY_ITEM_COUNT_MIN = 6
