// Stand-in for drake Serialize's SerialLazyDelegate (com.github.liangjingkanji:Serialize, JitPack
// only): a property kept in MMKV under its name, read once and written through. Values go as JSON.
package com.drake.serialize.serialize

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SerialLazyDelegate<V>(
    private val default: V,
    private val clazz: Class<*>,
    private val name: String?,
    private val kv: MMKV
) : ReadWriteProperty<Any, V> {
    private var loaded = false
    private var value: V = default

    override fun getValue(thisRef: Any, property: KProperty<*>): V {
        if (!loaded) {
            @Suppress("UNCHECKED_CAST")
            value = kv.decodeString(name ?: property.name, null)?.let { Gson().fromJson(it, clazz) as V } ?: default
            loaded = true
        }
        return value
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: V) {
        this.value = value
        loaded = true
        kv.encode(name ?: property.name, Gson().toJson(value))
    }
}
