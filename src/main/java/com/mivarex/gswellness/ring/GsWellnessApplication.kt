/*
 * Keeps the application as a global singleton and initializes RingMediator at startup.
 */
package com.mivarex.gswellness.ring

import android.app.Application

import com.mivarex.my_ring.RingMediator

import kotlin.properties.Delegates

class GsWellnessApplication : Application() {

    companion object {
        var instance: GsWellnessApplication by Delegates.notNull()
        const val TAG:String = "GsWellnessApplication"
    }

    override fun onCreate() {
        super.onCreate()
        // Reading instance before this assignment throws IllegalStateException.
        instance = this
        RingMediator.initialize(this)
    }
}
