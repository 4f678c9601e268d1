/*
 * Carries a device MAC string and an integer glu_state, and moves them through an Android Parcel
 * by writing and reading the two fields in the same fixed order.
 */
package com.obdevex.ringsdk.bean

import android.os.Parcel
import android.os.Parcelable

data class DeviceAuthResult(
    val devicemac: String = "",
    val glu_state: Int = 0,
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, p1: Int) {
        parcel.writeString(devicemac)
        parcel.writeInt(glu_state)
    }

    companion object CREATOR : Parcelable.Creator<DeviceAuthResult> {
        /**
         * Reads the string first and then the int, matching writeToParcel; a null string in the
         * parcel throws NullPointerException through the !!.
         */
        override fun createFromParcel(parcel: Parcel): DeviceAuthResult {
            return DeviceAuthResult(
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<DeviceAuthResult?> {
            return arrayOfNulls(size)
        }
    }
}
