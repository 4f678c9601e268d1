/*
 * Serves as the base for command workers. Subclasses write frames through the manager and register
 * one result callback per command byte, and backPack turns an ack into an Int result and delivers
 * it to that callback once.
 */
package lib.linktop.carering.work

import lib.linktop.carering.ICareRingManager
import lib.linktop.carering.logi
import lib.linktop.carering.packData
import lib.linktop.carering.post

abstract class Worker(
    protected val manager: ICareRingManager
) {

    /**
     * 保存回包结果
     * 1.返回结果并删除记录
     * */
    internal val resultMap = HashMap<Byte, ((Int) -> Unit)>()

    /**
     * 解析数据包
     * */
    abstract fun parseData(data: ByteArray)

    open fun backPack(data: ByteArray) {
        val cmd = data[2]
        val cmdResult = data[4].toInt()
        val errorCode = data[5].toInt()

        // 带错误码时结果为 cmdResult + errorCode + 1
        val result = if (cmdResult == 1 && errorCode > 0) {
            cmdResult + errorCode + 1
        } else {
            cmdResult
        }

        logi("Worker", "backPack cmd:$cmd cmdResult:$cmdResult, cmdError:$errorCode, result:$result resultMap = ${resultMap[cmd]}")

        // Each callback fires once and is removed before it runs. Acks with no registered callback
        // are only logged.
        synchronized(resultMap) { resultMap.remove(cmd) }?.let { callback ->
            post {
                callback(result)
            }
        }
    }

    /**
     * 发送指令
     * */
    protected fun sendCommand(command: Byte) {
        writeData(packData(command))
    }

    /**
     * 发送指令
     * */
    protected fun writeData(data: ByteArray) {
        manager.writeData(data)
    }

    protected fun addResult(cmd: Byte, result: ((Int) -> Unit)?) {
        // A null callback registers nothing, and a second registration for the same command
        // replaces the first; adding and removing both take the lock on resultMap.
        if (result != null) {
            synchronized(resultMap) { resultMap[cmd] = result }
        }
    }
}
