// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, JitPack only), a chart renderer:
// the members the ECG chart view calls, keeping its settings and data; it draws nothing.
package com.github.mikephil.charting.utils

class ViewPortHandler
