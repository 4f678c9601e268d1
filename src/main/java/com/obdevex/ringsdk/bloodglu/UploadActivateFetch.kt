package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.util.ActivateManager

// Report of the device's blood glucose activation.
internal suspend fun uploadBloodGluActivate() {
    // The !! throws NullPointerException if watchAbout is null, before any upload starts.
    ActivateManager.uploadActivate(DeviceManager.watchAbout!!, LocalSave.deviceActivate, ActivateManager.ACTIVATE_TYPE_GLU_CMD)
}
