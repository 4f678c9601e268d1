/*
 * Pairs an integer index with a list of raw byte arrays.
 */
package com.obdevex.ringsdk.bean

data class EcgMc(
    var index:Int,
    var list:List<ByteArray>
)
