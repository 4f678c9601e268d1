/*
 * Holds the battery level and the charging flag, both 0 until set.
 */
package com.obdevex.ringsdk.bean

data class WatchStatusBean(var battery: Int = 0, var charging: Int = 0)
