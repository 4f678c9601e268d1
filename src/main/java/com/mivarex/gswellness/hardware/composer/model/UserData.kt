/*
 * Holds nullable user profile values, built from an untyped map.
 */
package com.mivarex.gswellness.hardware.composer.model

data class UserData(
    val height: Int?,
    val weight: Int?,
    val gender: Int?,
    val age: Int?,
    val birth: Long?,
    val stepGoal: Int?,
    val stride: Int?,
    val unit: Int?
) {
    companion object {
        /**
         * Safe casts turn a missing key or a mistyped value into null instead of throwing; a birth
         * stored as Int gives null, since as? Long does not convert.
         */
        fun fromMap(map: Map<*, *>): UserData {
            return UserData(
                map["height"] as? Int,
                map["weight"] as? Int,
                map["gender"] as? Int,
                map["age"] as? Int,
                map["birth"] as? Long,
                map["stepGoal"] as? Int,
                map["stride"] as? Int,
                map["unit"] as? Int
            )
        }
    }
}
