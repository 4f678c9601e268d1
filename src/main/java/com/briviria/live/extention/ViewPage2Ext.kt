/*
 * Multiplies the touch slop of the RecyclerView inside a ViewPager2 by reflection, so a drag must
 * travel farther before the pager starts scrolling pages.
 */
package com.briviria.live.extention

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import java.lang.reflect.Field

/**
 * 加一个hook方法,优先处理recyclerView的手势
 */
@JvmOverloads
fun ViewPager2.touchSlopField(touchSlopDefault: Int = 5) {
    try {
        val field: Field = ViewPager2::class.java.getDeclaredField("mRecyclerView")
        field.isAccessible = true
        val recyclerView = field.get(this) as RecyclerView
        val touchSlopField = RecyclerView::class.java.getDeclaredField("mTouchSlop")
        touchSlopField.isAccessible = true
        val touchSlop = touchSlopField.get(recyclerView) as Int
        // The factor multiplies whatever slop is stored now, so a slop of 8 with the default 5
        // becomes 40, and a second call compounds it to 200.
        touchSlopField.set(recyclerView, touchSlop * touchSlopDefault)
    } catch (e: Exception) {
        // A renamed field or a failed cast only prints the trace and leaves the slop unchanged.
        e.printStackTrace()
    }
}
