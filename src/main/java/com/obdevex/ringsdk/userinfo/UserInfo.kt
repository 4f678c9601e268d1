package com.obdevex.ringsdk.userinfo

/** gender 1 男 0 女；birth 出生日期毫秒；height 厘米；weight 千克 */
data class UserInfo(val gender: Int, val birth: Long, val height: Int, val weight: Float)
