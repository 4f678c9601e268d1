package com.mivarex.my_ring.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DealHistoricalDataProcess : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "nightrring.action.IMPORT_HISTORICAL_DATA" -> {
                importHisData(context, null)
            }

            "nightrring.action.CALC_SLEEP_DATA" -> {
                calcSleepData(context)
            }

            "nightrring.action.EXPORT_HISTORICAL_DATA" -> {
                exportHisData(context, null, null)
            }
        }
    }
}
