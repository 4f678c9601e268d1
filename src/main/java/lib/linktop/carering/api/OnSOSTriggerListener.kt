package lib.linktop.carering.api

/**
 * Single-method interface; the callback carries no data about the trigger.
 */
interface OnSOSTriggerListener {
    /**
     * SOS button triggered
     */
    fun onSOSTriggered()
}
