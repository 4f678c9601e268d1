/*
 * Gives Gson the full generic type UploadPPG for deserialization.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.UploadPPG
import com.google.gson.reflect.TypeToken

class UploadPpgTypeToken1 : TypeToken<UploadPPG>()
