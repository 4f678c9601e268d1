/*
 * Gson type token for UserUpdate, keeping its full type for parsing.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.UserUpdate
import com.google.gson.reflect.TypeToken

private class BloodGluHelperUpdateTypeToken1 : TypeToken<UserUpdate>()
