/*
 * Pairs an id and a yd string with a mutable, nullable highLight text.
 */
package com.mivarex.my_ring.db

data class HighlightTag(
    val id:Int,
    val yd:String,
    var highLight : String?
) {
}
