/*
 * Builds an OTA upgrade request from a loosely typed map and returns INVALID on any bad entry.
 */
package com.mivarex.gswellness.hardware.composer.model

class OtaUpgradeInfo(val mode: Int = 0, val filePath: String = "") {
    companion object {

        val INVALID = OtaUpgradeInfo(0, "")

        /**
         * {"mode": Int, "filePath": "固件路径"}
         */
        fun fromMap(map: Map<*, *>): OtaUpgradeInfo {

            // A missing or wrongly typed entry returns INVALID; for example, a Long mode fails the
            // Int cast.
            val mode = map["mode"] as? Int ?: return INVALID
            val filePath = map["filePath"] as? String ?: return INVALID

            // An empty path also gives INVALID, so every non-INVALID result has a non-empty
            // filePath.
            return if (filePath.isEmpty()) {
                INVALID
            } else {
                OtaUpgradeInfo(mode, filePath)
            }

        }

    }
}
