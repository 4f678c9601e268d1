package com.obdevex.ringsdk.emotion

/** 一个 PPI 间期：timestamp 毫秒，ppi 间期毫秒 */
data class PpiItemBean(val timestamp: String, val ppi: String)
