/*
 * Pairs a state code with an integer value for each upgrade callback.
 */
package lib.linktop.carering.api

class UpgradeResult(val state: Int, val value: Int)
