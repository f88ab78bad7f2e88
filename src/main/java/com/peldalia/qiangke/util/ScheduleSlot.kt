/*
 * One weekly class meeting: weekday, inclusive period span, and its teaching weeks.
 */
package com.peldalia.qiangke.util

data class ScheduleSlot(
    val day: Int,
    val startPeriod: Int,
    val endPeriod: Int,
    val weeks: Set<Int>
)
