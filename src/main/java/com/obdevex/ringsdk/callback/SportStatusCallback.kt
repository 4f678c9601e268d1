/*
 * Receives sport status, including failures, which are reported as no sport.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.SportStatus

interface SportStatusCallback {
    fun status(status: SportStatus)
}
