// Stand-in for the Realtek DFU library: sends the image over the SDK write path (ImageWriteOtaManager).
package com.obdevex.ringsdk.ota.realtel_model

import com.obdevex.ringsdk.ota.ImageWriteOtaManager

class RealTelOtaManager : ImageWriteOtaManager()
