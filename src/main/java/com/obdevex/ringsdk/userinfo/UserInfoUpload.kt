/*
 * Computes an age from the stored birth date and writes gender, age, height and weight to the ring
 * in one command.
 */
package com.obdevex.ringsdk.userinfo

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.BtHelper
import java.util.Calendar

/** 按出生日期（毫秒）算周岁 */
fun birthdayToAge(birth: Long): Int {
    val now = Calendar.getInstance()
    val b = Calendar.getInstance().apply { timeInMillis = birth }
    var age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR)
    // Subtracts one when this year's birthday is still ahead by day of year, so birth day 200 and
    // today day 150 give one year less. A birth date in the future gives 0.
    if (now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) age--
    return age.coerceAtLeast(0)
}

/** 把用户资料写到戒指：12 01 性别 年龄 身高(厘米) 体重(千克) → 12 11 结果 */
internal fun uploadRingUserInfo() {
    // Each value is sent as one byte, and the 12 11 reply is awaited but not checked.
    UserManager.aLifeScope.launch {
        BtHelper.requestHex(
            byteArrayOf(0x12, 0x01, LocalSave.gender.toByte(), birthdayToAge(LocalSave.birth).toByte(),
                LocalSave.height.toByte(), LocalSave.weight.toInt().toByte()),
            byteArrayOf(0x12, 0x11)
        )
    }
}
