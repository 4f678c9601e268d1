// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, JitPack only), a chart renderer:
// the members the ECG chart view calls, keeping its settings and data; it draws nothing.
package com.github.mikephil.charting.renderer

import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.utils.ViewPortHandler

open class LineChartRenderer(
    protected val chart: LineChart,
    protected val animator: ChartAnimator,
    protected val viewPortHandler: ViewPortHandler
)
