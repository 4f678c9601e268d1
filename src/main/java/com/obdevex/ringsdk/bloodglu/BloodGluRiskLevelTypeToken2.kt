/*
 * A second Gson token for the same nullable RiskLevel type as BloodGluRiskLevelTypeToken1.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.RiskLevel
import com.google.gson.reflect.TypeToken

class BloodGluRiskLevelTypeToken2 : TypeToken<RiskLevel?>()
