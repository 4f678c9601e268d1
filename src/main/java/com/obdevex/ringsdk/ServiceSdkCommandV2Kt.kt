/*
 * Exposes ServiceSdkCommandV2.context as a top-level property, read again on each access.
 */
package com.obdevex.ringsdk

import android.content.Context

val context: Context
    get() = ServiceSdkCommandV2.context
