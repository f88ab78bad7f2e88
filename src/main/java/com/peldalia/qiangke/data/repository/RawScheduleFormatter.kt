/*
 * Renders a ScheduleEntry as the day, a space and the period range, followed by the week info in
 * full-width parentheses.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.ScheduleEntry

/** 将 ScheduleEntry 格式化为原始时间段字符串 */
object RawScheduleFormatter : (ScheduleEntry) -> CharSequence {
    override fun invoke(it: ScheduleEntry): CharSequence = buildString {
        append(it.dayOfWeek)
        append(' ')
        append(it.periodRange)
        // Null or blank weekInfo leaves out the parenthesised part.
        if (!it.weekInfo.isNullOrBlank()) {
            append("（")
            append(it.weekInfo)
            append("）")
        }
    }
}
