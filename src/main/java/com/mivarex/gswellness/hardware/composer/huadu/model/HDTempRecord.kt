/*
 * One temperature sample; TempRecordSyncTask stores 0 in a field whose reading it rejected.
 */
package com.mivarex.gswellness.hardware.composer.huadu.model

data class HDTempRecord(
        val timestamp: Long, // 时间戳，毫秒
        val skinTemp: Int,  // 皮肤温度
        val bodyTemp: Int    // 体温
)
