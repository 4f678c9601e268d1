/*
 * Holds a single process-wide manager built by init over a BleManager; get throws
 * NullPointerException before init or after destroy.
 */
package lib.linktop.carering.api

import android.app.Application
import lib.linktop.carering.ICareRingManager
import lib.linktop.carering.uiHandler
import lib.linktop.carering.work.BleManager

object CareRingManager {
    private var manager: CareRingManagerApi? = null

    fun init(application: Application) {
        manager = ICareRingManager(BleManager(application))
    }

    fun destroy() {
        // Drops every pending callback and message on the shared UI handler.
        uiHandler.removeCallbacksAndMessages(null)
        manager = null
    }

    @Synchronized
    fun get(): CareRingManagerApi {
        return manager!!
    }
}
