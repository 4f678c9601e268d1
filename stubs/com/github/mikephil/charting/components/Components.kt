// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, JitPack only), a chart renderer:
// the members the ECG chart view calls, keeping its settings and data; it draws nothing.
package com.github.mikephil.charting.components

import android.graphics.DashPathEffect

open class ComponentBase {
    var isEnabled = true
    var textColor = 0
}

class Description : ComponentBase()

class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    var axisMinimum = 0f
    var axisMaximum = 0f
    var granularity = 1f

    fun setDrawAxisLine(enabled: Boolean) {}

    fun setDrawGridLines(enabled: Boolean) {}

    fun setDrawLabels(enabled: Boolean) {}

    fun setLabelCount(count: Int, force: Boolean) {}

    fun setGridDashedLine(effect: DashPathEffect) {}
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    fun setPosition(position: XAxisPosition) {}

    fun setAvoidFirstLastClipping(enabled: Boolean) {}
}

class YAxis : AxisBase() {
    enum class AxisDependency { LEFT, RIGHT }
}
