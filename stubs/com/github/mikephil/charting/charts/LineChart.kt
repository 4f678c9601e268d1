// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, JitPack only), a chart renderer:
// the members the ECG chart view calls, keeping its settings and data; it draws nothing.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.renderer.LineChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * Unlike MPAndroidChart's LineChart, which lays out and renders its data, this stub draws nothing:
 * the scale, pinch-zoom, grid-background and hardware-acceleration setters and
 * notifyDataSetChanged do nothing, while moveViewTo and setVisibleXRange only store their x values
 * for reading back.
 */
open class LineChart : View {
    constructor(context: Context?) : super(context) { init() }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) { init() }
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) { init() }

    protected var mAnimator = ChartAnimator()
    protected var mViewPortHandler = ViewPortHandler()
    protected var mRenderer: LineChartRenderer? = null
    val description = Description()
    val legend = Legend()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    private val xAxis = XAxis()
    var isDragEnabled = true
    var data: LineData? = null
    var visibleXRange = 0f to 0f
        private set
    var viewX = 0f
        private set

    protected open fun init() {
        mRenderer = LineChartRenderer(this, mAnimator, mViewPortHandler)
    }

    fun getXAxis(): XAxis = xAxis

    fun setScaleEnabled(enabled: Boolean) {}

    fun setDrawGridBackground(enabled: Boolean) {}

    fun setPinchZoom(enabled: Boolean) {}

    fun setHardwareAccelerationEnabled(enabled: Boolean) {}

    fun moveViewTo(xValue: Float, yValue: Float, axis: YAxis.AxisDependency) {
        viewX = xValue
    }

    fun notifyDataSetChanged() {}

    fun setVisibleXRange(minXRange: Float, maxXRange: Float) {
        visibleXRange = minXRange to maxXRange
    }
}
