/*
 * Converts objects to and from JSON with one shared Gson that has HTML escaping turned off, so
 * characters such as < stay literal.
 */
package com.mivarex.gswellness.hardware.composer.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

object GsonUtils {

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    fun toJson(obj:Any?): String {
        return gson.toJson(obj)
    }

    fun <T>fromJson(json:String?, clazz:Class<T>?):T? {
        return try {
            gson.fromJson(json, clazz)
        } catch (e:JsonSyntaxException) {
            // Malformed JSON yields null.
            e.printStackTrace()
            null
        }
    }
}
