/*
 * Keeps the user's gender, birth, height and weight in LocalSave and serves them back to callers.
 * setUserInfo writes all four values, reports true to its callback and then calls
 * uploadRingUserInfo. The getters read LocalSave directly, and age is recomputed from birth by
 * birthdayToAge on each call. userInfoToAlgorithmCore passes age, height and weight to the
 * Algorithm core, so it uses whatever setUserInfo last stored.
 */
package com.obdevex.ringsdk.userinfo

import com.obdevex.be.algorithm.Algorithm
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.ext.logIx

object UserManager : BaseManager() {

    /**
     * 设置用户信息
     */
    fun setUserInfo(userInfo: UserInfo, callback: BCallback) {
        LocalSave.gender = userInfo.gender
        LocalSave.birth = userInfo.birth
        LocalSave.height = userInfo.height
        LocalSave.weight = userInfo.weight
        // The callback gets true before uploadRingUserInfo runs, so the result confirms only the
        // local write.
        callback.result(true)
        uploadRingUserInfo()
    }

    /**
     * 读取用户信息
     */
    fun getUserInfo(callback: UserInfoCallback) {
        val userInfo = UserInfo(LocalSave.gender, LocalSave.birth, LocalSave.height, LocalSave.weight)
        callback.userInfo(userInfo)
        logIx(
            "read gender:${LocalSave.gender}:birth:${LocalSave.birth}birthdayToAge:${birthdayToAge(
                LocalSave.birth
            )}:weight:${LocalSave.weight}:height:${LocalSave.height}"
        )
    }

    //获取用户年龄
    fun getUserAge(): Int {
        val age = birthdayToAge(LocalSave.birth)
        return age
    }

    //获取用户身高
    fun getUserHeight(): Int {
        return LocalSave.height
    }

    //获取用户体重
    fun getUserWeight(): Float {
        return LocalSave.weight
    }


    //同步数据到核心库
    fun userInfoToAlgorithmCore() {
        val age = birthdayToAge(LocalSave.birth)
        logIx("[userInfoToAlgorithmCore] LocalSave.birth:${LocalSave.birth},age:${age},height:${LocalSave.height},weight:${LocalSave.weight}")
        Algorithm.userInfoToAlgorithmCore(age, LocalSave.height, LocalSave.weight)
    }
}
