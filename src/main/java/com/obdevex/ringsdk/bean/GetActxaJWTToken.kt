package com.obdevex.ringsdk.bean

/** 血糖服务的用户与登录凭证 */
data class GetActxaJWTToken(val userID: Long, val token: String?)
