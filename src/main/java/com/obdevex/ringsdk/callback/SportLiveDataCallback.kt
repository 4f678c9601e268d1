/*
 * Single-method listener that receives SportLiveData objects as they are delivered.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.SportLiveData

interface SportLiveDataCallback {
    fun onSportLiveData(liveData: SportLiveData)
}
