package com.obdevex.be.algorithm

/**
 * 算法核心：保存评分所需的用户资料
 */
object Algorithm {
    var age: Int = 0
        private set
    var height: Int = 0
        private set
    var weight: Float = 0f
        private set

    //同步用户信息到核心库
    fun userInfoToAlgorithmCore(age: Int, height: Int, weight: Float) {
        this.age = age
        this.height = height
        this.weight = weight
    }
}
