package com.obdevex.ringsdk.util

import android.os.Build
import java.util.Locale

/**
 * Reads the device maker, the Android release, and the default locale's country and language on
 * every access, so locale changes are picked up.
 */
object AppSystemUtil {
    val manufacturer: String
        get() = Build.MANUFACTURER

    val androidVersion: String
        get() = Build.VERSION.RELEASE

    val country: String
        get() = Locale.getDefault().country

    val language: String
        get() = Locale.getDefault().language
}
