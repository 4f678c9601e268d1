package com.obdevex.ringsdk.bean

/**
 * 第三方服务的访问与认证信息（血糖、情绪）：serviceUrl/servicePort 为服务地址，
 * dataBits/dataOffset 为血糖原始数据的位宽与偏移
 */
data class The3rdAuthInfo(
    val remoteServiceUrl: String = "",
    val applicationId: String = "",
    val authKey: String = "",
    val authKeySecret: String = "",
    val serviceUrl: String = "",
    val servicePort: String = "0",
    val modelId: String = "",
    val dataBits: Int = 2,
    val dataOffset: Int = 0
)
