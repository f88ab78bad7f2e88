/*
 * Formats credit values for display and picks a greeting from the hour of day.
 */
package com.peldalia.qiangke.util

import java.util.Calendar

object Format {

    /** 学分 -> 展示文案。整数不带小数，小数保留一位 */
    fun credit(v: Double): String {
        val r = (Math.round(v * 10.0) / 10.0)   // 四舍五入到 1 位小数
        // For example, 2.96 rounds to 3.0 and prints "3", while 2.44 prints "2.4".
        return if (r == r.toLong().toDouble()) r.toLong().toString() else r.toString()
    }

    fun credit(v: Float): String = credit(v.toDouble())

    /** 问候语 -> 根据时间段返回对应的问候语 */
    fun greeting(calendar: Calendar = Calendar.getInstance()): String {
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // Hours from 23 through 4 fall through to the late-night greeting.
        return when (hour) {
            in 5..8 -> "早上好"
            in 9..11 -> "上午好"
            in 12..13 -> "中午好"
            in 14..17 -> "下午好"
            in 18..22 -> "晚上好"
            else -> "夜深了"
        }
    }
}
