/*
 * Returns the current wall-clock time in epoch milliseconds.
 */
package com.mivarex.gswellness.hardware.composer.utils

fun now(): Long = System.currentTimeMillis()
