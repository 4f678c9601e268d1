package com.mivarex.my_ring.db

/**
 * 日标签
 */
data class DailyTags(val id:Int,val date: String, val tags: String) {

}
