/*
 * Describes one update package and lets it be passed in an Android Parcel. writeToParcel writes
 * the fields in a fixed order, and the nested Creator reads them back in that order. Android finds
 * the Creator through the static CREATOR field that @JvmField exposes.
 */
package com.obdevex.ringsdk.bean

import android.os.Parcel
import android.os.Parcelable

data class OtaPackage(
    var packname: String = "",
    var platform: String = "",
    var modelName: String = "",
    var version: String = "",
    var desc_cn: String = "",
    var desc_en: String = "",
    var type: Int = 0,
    var updatemode: Int = 0,
    var downurl: String = "",
    var packsize: String = "",
    var publishtime: String = ""
) : Parcelable {

    /**
     * The write order must match createFromParcel exactly: six strings, the two ints, then three
     * strings. Reordering either side shifts every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packname)
        parcel.writeString(platform)
        parcel.writeString(modelName)
        parcel.writeString(version)
        parcel.writeString(desc_cn)
        parcel.writeString(desc_en)
        parcel.writeInt(type)
        parcel.writeInt(updatemode)
        parcel.writeString(downurl)
        parcel.writeString(packsize)
        parcel.writeString(publishtime)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<OtaPackage> {
        /**
         * Each readString is forced non-null, so a null string in the parcel throws instead of
         * building a package.
         */
        override fun createFromParcel(parcel: Parcel): OtaPackage {
            return OtaPackage(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<OtaPackage?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OtaPackage> = Creator()
    }
}
