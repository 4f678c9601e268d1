/*
 * Holds the BMS app ID and redirect URL as string constants.
 */
package com.mivarex.gswellness.ring

object Constant {
    val BMS_APPID = "YOUR_BMS_APP_ID"

    val BMS_REDIRECT_URL = "https://accounts.example/oauth/callback"
}
