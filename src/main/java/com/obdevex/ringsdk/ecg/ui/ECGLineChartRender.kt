/*
 * Extends the MPAndroidChart line renderer with an offscreen bitmap.
 */
package com.obdevex.ringsdk.ecg.ui

import android.graphics.Bitmap
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.renderer.LineChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * 心电图曲线的渲染器：曲线画在与图表同尺寸的位图上
 */
class ECGLineChartRender(chart: LineChart, animator: ChartAnimator, viewPortHandler: ViewPortHandler) :
    LineChartRenderer(chart, animator, viewPortHandler) {

    /**
     * The bitmap is created on first access, using the chart's size at that moment. A size of 0 is
     * raised to 1 because createBitmap rejects zero, and later resizes do not replace the bitmap.
     */
    val drawBitmap: Bitmap by lazy {
        Bitmap.createBitmap(chart.width.coerceAtLeast(1), chart.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    }
}
