// Stand-in for the AB DFU library: sends the image over the SDK write path (ImageWriteOtaManager).
package com.obdevex.ringsdk.ota.ab_model

import com.obdevex.ringsdk.ota.ImageWriteOtaManager

class ABOtaManager : ImageWriteOtaManager()
