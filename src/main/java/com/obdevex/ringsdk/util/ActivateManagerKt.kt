/*
 * Turns an object into a map from its member property names to their current values.
 */
@file:JvmName("ActivateManagerKt")

package com.obdevex.ringsdk.util

import kotlin.reflect.full.memberProperties

inline fun <reified T : Any> T.toMap(): Map<String, Any?> {
    return T::class.memberProperties.associate {
        it.name to it.get(this)
    }
}
