package lib.linktop.carering.ota

import android.content.Intent
import android.net.Uri
import lib.linktop.carering.api.UPGRADE_STATE_ERROR
import lib.linktop.carering.api.UpgradeApi
import lib.linktop.carering.api.UpgradeResult
import lib.linktop.carering.post
import lib.linktop.carering.work.BleManager

/**
 * 实现UpgradeApi接口的UpgradeWork类
 * 管理升级操作
 */
class UpgradeWork(private val bleManager: BleManager) : UpgradeApi {
    /**
     * otaTool 实现升级操作
     * otaCallback 提供升级的连续操作支持
     */
    private var otaTool: OtaTool? = null
    var otaCallback:SuOtaCallback?= null

    /**
     * 升级指定文件
     *
     * @param filePath 指定的文件完整路径
     * @param fileStreamUri content://格式的文件路径
     * @param upgradeResult 上报升级结果
     */
    override fun upgrade(
        filePath: String?,
        fileStreamUri: Uri?,
        upgradeResult: ((UpgradeResult) -> Unit)?,
    ) {
        val otaFile = OtaFile.getByFilePath(bleManager.context,fileStreamUri,filePath)
        if (otaFile != null) {
            // A failed upgrade is ended as a finished one is (cancel), so frames reach their workers again.
            val otaTool = OtaTool(bleManager) {
                if (it.state == UPGRADE_STATE_ERROR) cancel()
                upgradeResult?.invoke(it)
            }
            otaTool.otaFile = otaFile
            otaTool.setFileBlockSize()
            // A new callback is made for each upgrade and forwards results to this tool only.
            otaCallback = SuOtaCallback(otaTool)

            otaTool.processStep(Intent().putExtra("step", 1))
            // The field is set only after step 1 has been processed, so reboot and
            // isRefreshPending still see the previous tool during it.
            this.otaTool = otaTool
        } else {
            //本地文件读取失败
            if (upgradeResult != null) post { upgradeResult.invoke(UpgradeResult(-1, -1)) }
        }
    }


    /**
     * 发送重启命令升级重启
     */
    override fun reboot() {
        otaTool?.sendRebootSignal()
    }

    fun isRefreshPending() = otaTool?.refreshPending ?: false

    fun cancel() {
        // The result callback is cleared first, so a tool still referenced elsewhere cannot report
        // after cancel.
        otaTool?.upgradeResult = null
        otaTool = null
        otaCallback = null
    }
}
