/*
 * Pairs an upgradable flag with a list of OtaPackage entries and writes them to a Parcel as a
 * sequence prefixed by its count.
 */
package com.obdevex.ringsdk.bean

import android.os.Parcel
import android.os.Parcelable

data class DeviceOtaInfo(
    var upgradable: Int = 0,
    var OtaPackageList: MutableList<OtaPackage> = mutableListOf()
):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The layout is upgradable, then the list size, then each package in list order; with two
        // packages that is an int, 2, package one, package two.
        parcel.writeInt(this.upgradable)
        parcel.writeInt(OtaPackageList.size)
        OtaPackageList.forEach {
            it.writeToParcel(parcel,flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<DeviceOtaInfo> {
        override fun createFromParcel(parcel: Parcel): DeviceOtaInfo {
            val upgradable = parcel.readInt()
            // The size read here decides how many OtaPackage records follow; OtaPackage's own
            // write and create steps must use exactly the same data, or every later read shifts.
            val listSize = parcel.readInt()
            val OtaPackageList = mutableListOf<OtaPackage>()
            for (i in 0 until listSize){
                OtaPackageList.add(OtaPackage.CREATOR.createFromParcel(parcel))
            }
            return DeviceOtaInfo(upgradable,OtaPackageList)
        }

        override fun newArray(size: Int): Array<DeviceOtaInfo?> {
            return arrayOfNulls(size)
        }
    }
}
