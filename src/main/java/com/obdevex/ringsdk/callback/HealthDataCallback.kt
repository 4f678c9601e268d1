/*
 * Callback pair for syncing health data by day, with one method per batch and one for the end of
 * the day.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.HealthDataBean

/**
 * 一天的健康数据：分包到达 onReceive，收完后 onFinish(当天开始时间)
 */
interface HealthDataCallback {
    fun onReceive(healthDataBeans: MutableList<HealthDataBean>)

    fun onFinish(start: Long)
}
