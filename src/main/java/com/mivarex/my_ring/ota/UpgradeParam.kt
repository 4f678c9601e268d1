package com.mivarex.my_ring.ota

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * ota upgrade param
 * */
data class UpgradeParam(
    @SerializedName("OldVer")
    val oldVer: String,
    @SerializedName("NewVer")
    val newVer: String,
    @SerializedName("MD5")
    val md5: String,
    @SerializedName("Size")
    val size: Int,
    @SerializedName("Path")
    val path: String
) : Serializable
