/*
 * Runs an action on each element of a shared list, cast to T, and optionally empties the list
 * afterward.
 */
package com.obdevex.ringsdk

internal class CallBackAction<T>(
    private val list: MutableList<Any>,
    private val r:Boolean,
    private val action: (T) -> Unit
) : () -> Unit {

    override fun invoke() {
        val l = list.size
        for (i in 0 until l) {
            // a failing action must not stop the remaining ones
            runCatching {
                @Suppress("UNCHECKED_CAST")
                action(list[i] as T)
            }
        }
        // When r is false, the items remain, so a later invoke acts on them again.
        if (r) list.clear()
    }
}
