package com.mivarex.gswellness.hardware.composer.utils

/**
 * 无任何返回值的空回调
 */
typealias VoidBlock = () -> Unit

/**
 * 布尔型
 */
typealias BooleanBlock = (Boolean) -> Unit

/**
 * 一个字符串返回值的回调
 */
typealias StringBlock = (String?) -> Unit

/**
 * 成功异常回调
 */
typealias SuSeBlock = (success: Boolean, cause: Throwable?) -> Unit
