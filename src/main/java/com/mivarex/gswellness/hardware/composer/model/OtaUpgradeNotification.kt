/*
 * Holds one update notice as an immutable data class with value equality and copy support.
 */
package com.mivarex.gswellness.hardware.composer.model

/**
 * Every field except size has a default, so callers must always pass size.
 */
data class OtaUpgradeNotification(
    val needUpdate: Boolean = false,
    val forceUpdate: Int = 0,
    val downloadUrl: String = "",
    val version: String = "",
    val updateContent: String = "",
    val sign: String = "",
    val size: Long
)
