/*
 * Supplies a main-thread coroutine scope whose jobs can be cancelled in bulk without ending the
 * scope, plus a check for the main looper.
 */
package com.obdevex.aizo.ble.util

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * 管理类的协程作用域：close 取消已 launch 的任务，之后的 launch 照常执行（管理类是单例，解绑后还要再用）
 */
class ALifeScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    /**
     * cancelChildren cancels the running jobs but leaves the SupervisorJob active; cancelling the
     * scope itself would cancel every later launch at once.
     */
    fun close() = scope.coroutineContext.cancelChildren()
}

object BleUtil {
    /**
     * Compares loopers, so a thread with no Looper gets null and returns false.
     */
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
