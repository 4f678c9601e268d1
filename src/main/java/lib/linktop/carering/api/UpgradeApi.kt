/*
 * Takes an upgrade file as a path or Uri, sends UpgradeResult values to a callback, and can throw
 * IOException.
 */
package lib.linktop.carering.api

import android.net.Uri
import java.io.IOException

interface UpgradeApi {

    /**
     * upgrade
     */
    @Throws(IOException::class)
    fun upgrade(
        filePath: String?,
        fileStreamUri: Uri?,
        upgradeResult: ((UpgradeResult) -> Unit)?,
    )

    fun reboot()
}
