package com.obdevex.aizo.ble.util

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 管理类的协程作用域：launch 的任务在 close 后全部取消，之后的 launch 不再执行
 */
class ALifeScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    fun close() = scope.cancel()
}

object BleUtil {
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
