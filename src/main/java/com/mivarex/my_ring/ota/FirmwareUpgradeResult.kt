/*
 * Gson-mapped firmware upgrade info; hasUpgrade needs a non-empty version and download URL and a
 * positive size, so size 0 gives false.
 */
package com.mivarex.my_ring.ota

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FirmwareUpgradeResult(
    @SerializedName("Version")
    val version: String,
    @SerializedName("UpdateContent")
    val updateContent: String,
    @SerializedName("DownloadURL")
    val downloadURL: String,
    @SerializedName("Sign")
    val sign: String,
    @SerializedName("Size")
    val size: Int
): Serializable {
    fun hasUpgrade() = version.isNotEmpty() && downloadURL.isNotEmpty() && size > 0
}
