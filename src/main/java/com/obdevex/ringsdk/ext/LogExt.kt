/*
 * Provides logging helpers over android.util.Log with RingSdk as the default tag. It also holds a
 * shared Gson instance for JSON text, a main-thread runner, and small helpers for byte arrays and
 * the locale.
 */
package com.obdevex.ringsdk.ext

import android.util.Log
import com.obdevex.aizo.ext.toByteBig
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

private const val LOG_TAG = "RingSdk"

/** 蓝牙流程日志；owner 给出时以它的类名开头 */
fun logBx(message: Any?, tag: String = LOG_TAG) {
    Log.d(tag, message.toString())
}

/**
 * Prefixes the message with the owner's simple class name. When the owner is null, the prefix is
 * the text "null".
 */
fun logBx(owner: Any?, message: Any?) = logBx("[${owner?.javaClass?.simpleName ?: owner}] $message")

fun logIx(message: Any?, tag: String = LOG_TAG) {
    Log.i(tag, message.toString())
}

fun logIx(throwable: Throwable) = Log.i(LOG_TAG, throwable.message, throwable)

fun logEx(message: Any?, tag: String = LOG_TAG) {
    Log.e(tag, message.toString())
}

@JvmName("logBxReceiver")
fun Any?.logBx(tag: String = LOG_TAG) = logBx(this, tag)

@JvmName("logIxReceiver")
fun Any?.logIx(tag: String = LOG_TAG) = logIx(this, tag)

@JvmName("logExReceiver")
fun Any?.logEx(tag: String = LOG_TAG) = logEx(this, tag)

private val gson = Gson()

@JvmName("toJsonStringReceiver")
fun Any?.toJsonString(): String = gson.toJson(this)

fun toJsonString(obj: Any?): String = gson.toJson(obj)

/** 在主线程执行 */
fun runMian(action: () -> Unit) {
    // Launches in GlobalScope, so the action runs later rather than inline and is not tied to any
    // lifecycle.
    GlobalScope.launch(Dispatchers.Main) { action() }
}

/** 两字节大端 */
fun Int.toByteArray(): ByteArray = toByteBig(2)

/** 截断或以 0 补足到 length 字节 */
fun ByteArray.toBytesLength(length: Int): ByteArray = copyOf(length)

/** UTF-16 大端解码，去掉补足的 0 */
fun ByteArray.unicodeDecode(): String = toString(Charsets.UTF_16BE).trimEnd('\u0000')

/**
 * An empty array counts as all zero.
 */
fun ByteArray.allZero(): Boolean = all { it == 0.toByte() }

val appLocale: Locale
    get() = Locale.getDefault()
