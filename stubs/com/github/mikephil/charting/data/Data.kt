// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, JitPack only), a chart renderer:
// the members the ECG chart view calls, keeping its settings and data; it draws nothing.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

open class Entry(val x: Float, val y: Float)

class LineDataSet(private val entries: MutableList<Entry>, val label: String) : ILineDataSet {
    enum class Mode { LINEAR, CUBIC_BEZIER }

    var color = 0
    var lineWidth = 1f
    var mode = Mode.LINEAR

    override val entryCount: Int
        get() = entries.size

    fun setDrawCircles(enabled: Boolean) {}

    fun setDrawCircleHole(enabled: Boolean) {}

    fun setDrawFilled(enabled: Boolean) {}

    fun addEntry(entry: Entry): Boolean = entries.add(entry)

    override fun clear() = entries.clear()
}

class LineData(vararg sets: ILineDataSet?) {
    val dataSets: MutableList<ILineDataSet> = sets.filterNotNull().toMutableList()

    fun getDataSetByIndex(index: Int): ILineDataSet? = dataSets.getOrNull(index)

    fun notifyDataChanged() {}
}
