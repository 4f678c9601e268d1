// TEMPORARY placeholder, not a stand-in: issue 3's user guide reaches GsWellnessApplication, whose
// onCreate calls RingMediator (issue 4-5). Delete this file when the real RingMediator joins the
// build.
package com.mivarex.my_ring

import android.content.Context

object RingMediator {
    fun initialize(context: Context) {
    }
}
