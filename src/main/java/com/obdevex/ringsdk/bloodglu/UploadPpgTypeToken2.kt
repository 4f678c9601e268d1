/*
 * A second TypeToken subclass for the same UploadPPG type.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.UploadPPG
import com.google.gson.reflect.TypeToken

class UploadPpgTypeToken2 : TypeToken<UploadPPG>()
