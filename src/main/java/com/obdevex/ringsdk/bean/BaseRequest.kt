/*
 * Base class for Parcelable cloud requests, sharing the cmd field and a describeContents of 0.
 */
package com.obdevex.ringsdk.bean

import android.os.Parcelable

/** 云端请求的公共部分：cmd 为请求命令 */
abstract class BaseRequest : Parcelable {
    var cmd: String = ""

    override fun describeContents(): Int = 0
}
