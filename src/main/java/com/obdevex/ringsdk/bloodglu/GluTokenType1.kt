/*
 * A Gson type token for parsing GetActxaJWTToken, with the same target as GluTokenType2.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.GetActxaJWTToken
import com.google.gson.reflect.TypeToken

class GluTokenType1 : TypeToken<GetActxaJWTToken>()
