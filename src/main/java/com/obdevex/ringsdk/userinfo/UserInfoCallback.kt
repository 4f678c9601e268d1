/*
 * Receives the user's profile as a UserInfo.
 */
package com.obdevex.ringsdk.userinfo

interface UserInfoCallback {
    fun userInfo(info: UserInfo)
}
