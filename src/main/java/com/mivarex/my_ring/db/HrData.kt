/*
 * Holds a ts and an hr value; only hr can be reassigned after construction.
 */
package com.mivarex.my_ring.db

data class HrData(val ts:Long, var hr:Int)
