/*
 * Groups five nullable strings that describe an ad notice layout.
 */
package com.mivarex.gswellness.ring.push

data class AdNoticeLayoutData(
    val `abstract`: String?,
    val appIcon: String?,
    val largeAppIcon: String?,
    val contentTitle: String?,
    val bigBanner: String?
)
