/*
 * Describes a device for an OTA request through eleven string fields and is both Parcelable and
 * Serializable. writeToParcel writes the fields in declaration order, and CREATOR reads them back
 * by position into the constructor, so the two lists must stay in the same order.
 */
package com.obdevex.ringsdk.bean

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class DeviceOtaHttpReq(
    var platform: String = "",
    var brandname: String = "",
    var modelname: String = "",
    var version: String = "",
    var resversion: String = "",
    var etuiversion: String = "",
    var productsn: String = "",
    var batterycode: String = "",
    var bak: String = "",
    var devicecid: String = "",
    var devicemac: String = "",
) : BaseRequest(), Parcelable, Serializable {
    /**
     * The order of these writes is the parcel layout: swapping two writes without swapping the
     * matching reads would quietly put one field's value into another, for example modelname's
     * value into version.
     */
    override fun writeToParcel(parcel: Parcel, p1: Int) {
        parcel.writeString(platform)
        parcel.writeString(brandname)
        parcel.writeString(modelname)
        parcel.writeString(version)
        parcel.writeString(resversion)
        parcel.writeString(etuiversion)
        parcel.writeString(productsn)
        parcel.writeString(batterycode)
        parcel.writeString(bak)
        parcel.writeString(devicecid)
        parcel.writeString(devicemac)
    }

    companion object CREATOR : Parcelable.Creator<DeviceOtaHttpReq> {
        /**
         * Each readString must return a non-null value because of !!; a null stored for any field
         * throws NullPointerException here.
         */
        override fun createFromParcel(parcel: Parcel): DeviceOtaHttpReq {
            return DeviceOtaHttpReq(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<DeviceOtaHttpReq?> {
            return arrayOfNulls(size)
        }
    }
}
