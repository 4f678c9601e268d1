/*
 * Holds the default sleep goals and their allowed ranges, with durations in milliseconds and the
 * quality and deep shares as fractions. It also sets the step sizes for changing each goal: 15
 * minutes and 0.01.
 */
package com.mivarex.my_ring.goal

const val QUALITY_SLEEP_DURATION_GOAL_DEFAULT = 0.75f

const val DEEP_SLEEP_DURATION_GOAL_DEFAULT = 0.3f

const val SLEEP_DURATION_GOAL_DEFAULT = 1000L * 60 * 60 * 8

const val SLEEP_MIN_DURATION = 1000L * 60 * 60 * 5

const val SLEEP_MAX_DURATION = 1000L * 60 * 60 * 12

const val QUALITY_SLEEP_MIN_PERCENT = 0.20f

const val QUALITY_SLEEP_MAX_PERCENT = 1.00f

const val DEEP_SLEEP_MIN_PERCENT = 0.05f

const val DEEP_SLEEP_MAX_PERCENT = 1.00f

const val SLEEP_GOAL_CHANGE_INTERVAL = 1000L * 60 * 15

const val SLEEP_GOAL_PERCENT_CHANGE_INTERVAL = 0.01f
