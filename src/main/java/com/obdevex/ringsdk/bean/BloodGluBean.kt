/*
 * Holds two string error codes, both named for expired authentication credentials.
 */
package com.obdevex.ringsdk.bean

const val ERROR_CODE_EXPIRED_ACCESS_TOKEN = "AUTH_0004"
const val ERROR_CODE_JWT_HAS_EXPIRED = "AUTH_0011"
