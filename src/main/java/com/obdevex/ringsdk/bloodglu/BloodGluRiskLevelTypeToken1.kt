/*
 * Gson type token that captures nullable RiskLevel for generic-aware deserialization.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.RiskLevel
import com.google.gson.reflect.TypeToken

class BloodGluRiskLevelTypeToken1 : TypeToken<RiskLevel?>()
