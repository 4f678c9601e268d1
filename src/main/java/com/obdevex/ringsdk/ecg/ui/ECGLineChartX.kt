/*
 * LineChart that plots an ECG-style trace one sample at a time, against a fixed -2 to 2 vertical
 * range with dashed grids and no labels, legend or gestures. The init hook installs
 * ECGLineChartRender as the renderer. initialize must run before setData, because it resets
 * scrolling and data and builds the single LineDataSet that setData appends to. Each setData call
 * adds a point, refreshes the chart and moves the viewport to the new sample.
 */
package com.obdevex.ringsdk.ecg.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.DashPathEffect
import android.util.AttributeSet

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

class ECGLineChartX : LineChart {

    constructor(context: Context?) : super(context) {}
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
    }

    private var sRender: ECGLineChartRender? = null
    /**
     * Overrides the chart setup hook so mRenderer is an ECGLineChartRender built from the chart's
     * own animator and viewport handler.
     */
    override fun init() {
        super.init()
        sRender =
            ECGLineChartRender(this, mAnimator, mViewPortHandler)
        mRenderer = sRender
    }

    private val drawBitmap: Bitmap
        private get() = sRender!!.drawBitmap

    fun onFinish() {
    }

    private var dataSets: ArrayList<ILineDataSet> = ArrayList()
    /**
     * Sets up axes and gestures, then creates a new LineDataSet wrapped in LineData and installs
     * it as the chart data; setData appends to this dataset.
     */
    private fun initChartBasicAttr() {

        //隐藏描述
        description.isEnabled = false
        //设置手势
        isDragEnabled = false
        setScaleEnabled(false)
        setDrawGridBackground(false)
        //设置触摸
        setPinchZoom(false)
        //图例设置
        legend.isEnabled = false
        setHardwareAccelerationEnabled(true)


        //x轴
        var xAxis = getXAxis()
        xAxis!!.isEnabled = true
        xAxis!!.setDrawAxisLine(true)
        xAxis.setDrawGridLines(true)
        xAxis!!.axisMinimum = 0f
        // A forced count of 20 gives evenly spaced grid lines; the labels themselves are hidden.
        xAxis.setLabelCount(20, true)
        xAxis!!.setDrawLabels(false)
        xAxis!!.textColor = Color.parseColor("#666666")
        xAxis!!.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setAvoidFirstLastClipping(true)
        //虚线
        xAxis.setGridDashedLine(DashPathEffect(floatArrayOf(5f, 4f), 0f))

        //左侧Y轴
        val axis = axisLeft
        //是否显示
        axis.isEnabled = true
        // Both Y axes are fixed at -2 to 2, so the trace is drawn against a constant scale instead
        // of rescaling as values change.
        axis.axisMinimum = -2f
        axis.axisMaximum = 2f
        axis.granularity = 1f
        axis.setLabelCount(20, true)
        axis.setDrawLabels(false)
        axis.textColor = Color.parseColor("#666666")
        axis.setDrawAxisLine(true)
        axis.setDrawGridLines(true)
        //虚线
        axis.setGridDashedLine(DashPathEffect(floatArrayOf(5f, 4f), 0f))
        val axis1 = axisRight
        axis1.isEnabled = true
        axis1.setLabelCount(20, true)
        axis1.axisMinimum = -2f
        axis1.axisMaximum = 2f
        axis1.setDrawLabels(false)
        axis1.granularity = 1f
        //虚线
        axis1.setGridDashedLine(DashPathEffect(floatArrayOf(5f, 4f), 0f))

        lineDataSet = createSet()

        mLineData = LineData(lineDataSet)
        data = mLineData

    }

    private var mLineData: LineData? = null
    private var lineDataSet: LineDataSet? = null
    private fun createSet(): LineDataSet {
        val set = LineDataSet(ArrayList(),"")
        //颜色
        set.color = Color.parseColor("#4285F4")
        //宽度
        set.lineWidth = 1.4f
        //是否圆圈
        set.setDrawCircles(false)
        //是否空心圆
        set.setDrawCircleHole(false)
        //是否填充区域
        set.setDrawFilled(false)
        // Cubic Bezier mode smooths the line between consecutive samples.
        set.mode = LineDataSet.Mode.CUBIC_BEZIER
        return set
    }
    /**
     * Resets scrolling to the origin and clears existing entries before rebuilding the setup, so
     * calling it again discards the current trace.
     */
    fun initialize() {
        moveViewTo(0f, 0f, YAxis.AxisDependency.LEFT)
        mLineData?.getDataSetByIndex(0)?.clear()
        lineDataSet?.clear()
        (data as LineData?)?.dataSets?.clear()
        initChartBasicAttr()
    }

    fun setData(yValue: Float) {
        val locationIndex: Int

        //数据添加
        if (mLineData != null) {
            // The entry count before this sample is added: with 30 points stored, locationIndex is
            // 30, the same x the new point gets.
            locationIndex = mLineData!!.getDataSetByIndex(0)?.entryCount ?: 0
        } else
            locationIndex = 0

        if (lineDataSet != null) {
            // X is the current entry count, so samples sit at x = 0, 1, 2 and so on, in arrival
            // order.
            lineDataSet?.addEntry(Entry(lineDataSet!!.entryCount.toFloat(), yValue))
        }
        (data as LineData).notifyDataChanged()
        notifyDataSetChanged()
        invalidate()
        // Keeps the visible span between 25 and 2000 x units, so past 2000 points the chart shows
        // a window instead of squeezing in every sample.
        setVisibleXRange(25f, 2000f)

        // The first sample (count 0) does not scroll; each later one moves the viewport to the new
        // point's x and value.
        if (locationIndex > 0)
            moveViewTo(locationIndex.toFloat(), yValue, YAxis.AxisDependency.LEFT)
    }


}
