/*
 * Finds the next class in a weekly timetable and formats its time and countdown. find scans today
 * and the next six days in order, maps slot periods to minutes through the period tables, and
 * filters slots by semester week. It returns the earliest qualifying slot of the first day that
 * has one. The formatters render the startMinutes and daysFromNow it returns.
 */
package com.peldalia.qiangke.util

import com.peldalia.qiangke.data.model.MyCourse
import java.util.Calendar

/**
 * 计算课表中的"下一节课"，并提供时间与倒计时的格式化。
 *
 * 每节课时长固定 45 分钟。
 */
object NextCourseCalculator {

    /** 第 n 节的起始分钟（从 0 点起）位于下标 n-1，长度 = 节次总数 */
    val PERIOD_START_MINUTES = intArrayOf(
        8 * 60,
        8 * 60 + 55,
        10 * 60 + 5,
        11 * 60,
        14 * 60 + 30,
        15 * 60 + 25,
        16 * 60 + 20,
        17 * 60 + 15,
        19 * 60,
        19 * 60 + 55,
    )

    /**
     * Each period lasts 45 minutes, so period 1 ends at 480 + 45 = 525, i.e. 08:45.
     */
    val PERIOD_END_MINUTES = IntArray(PERIOD_START_MINUTES.size) { PERIOD_START_MINUTES[it] + 45 }

    /**
     * 下一节课的信息。
     */
    data class NextCourse(
        val course: MyCourse,
        val day: Int,        // 1=周一 ... 7=周日
        val startPeriod: Int,
        val endPeriod: Int,
        val startMinutes: Int,
        val daysFromNow: Int,
        val weekLabel: String, // "今天 / 明天 / 周三"
    )

    /**
     * 在 [timetable] 中找 [now] 之后（含当天剩余）第一节课。
     *
     * @param weekOfOffset 给定"距今天偏移天数 → 学期周次"的函数；为空或返回 null 时改用 [currentWeek]
     * @param currentWeek 今天所在周；其他日期的周次由学期日历推算；null 表示不做周次过滤
     */
    fun find(
        timetable: List<MyCourse>,
        now: Calendar = Calendar.getInstance(),
        currentWeek: Int? = null,
        weekOfOffset: ((Int) -> Int?)? = null,
    ): NextCourse? {
        if (timetable.isEmpty()) return null

        data class Candidate(
            val offset: Int,
            val minutes: Int,
            val start: Int,
            val end: Int,
            val course: MyCourse,
        )

        /**
         * Maps Calendar's Sunday=1..Saturday=7 onto Monday=0..Sunday=6: Monday gives (2+5)%7 = 0,
         * and Sunday gives (1+5)%7 = 6.
         */
        val todayDay = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 // 0=周一..6=周日
        val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        // 限制 7 天内的一轮扫描，找到第一节课就返回
        for (offset in 0..6) {
            // Converts back to the slot convention 1=Monday..7=Sunday, wrapping past Sunday:
            // Saturday (5) with offset 3 gives day 2, Tuesday.
            val day = ((todayDay + offset) % 7) + 1 // 当天 → 第 offset 天后
            // A null from weekOfOffset falls through to currentWeek; when both are absent, target
            // is null and no week filtering happens.
            val target = weekOfOffset?.invoke(offset) ?: currentWeek?.let {
                if (offset == 0) it else SemesterCalendar.weekOf(SemesterCalendar.datePlusDays(now, offset))
            }
            val candidates = mutableListOf<Candidate>()
            for (c in timetable) {
                for (s in c.slots) {
                    if (s.day != day) continue
                    // 周次过滤：target 为空表示不过滤
                    if (target != null && s.weeks.isNotEmpty() && target !in s.weeks) continue
                    // 当天已下课的节次跳过；未来日期不用判断时间
                    if (offset == 0) {
                        // An endPeriod outside the table never counts as finished; at 08:50 (530
                        // minutes), period 1, which ends at 525, is skipped.
                        val endMin = PERIOD_END_MINUTES.getOrNull(s.endPeriod - 1)
                        if (endMin != null && endMin <= nowMinutes) continue
                    }
                    val startMin = PERIOD_START_MINUTES.getOrNull(s.startPeriod - 1) ?: continue
                    candidates += Candidate(offset, startMin, s.startPeriod, s.endPeriod, c)
                }
            }
            // The earliest start wins; equal start minutes mean the same start period, so ties
            // keep the first matching course in timetable order.
            val best = candidates.minWithOrNull(compareBy({ it.minutes }, { it.start }))
            if (best != null) {
                // Offsets 2..6 are labelled by weekday: with today Monday (0), offset 2 picks
                // index 2, "周三".
                val weekLabel = when (best.offset) {
                    0 -> "今天"
                    1 -> "明天"
                    else -> "周" + "一二三四五六日"[(todayDay + best.offset) % 7]
                }
                return NextCourse(
                    course = best.course,
                    day = ((todayDay + best.offset) % 7) + 1,
                    startPeriod = best.start,
                    endPeriod = best.end,
                    startMinutes = best.minutes,
                    daysFromNow = best.offset,
                    weekLabel = weekLabel,
                )
            }
        }
        return null
    }

    /** 从 0 点起的分钟数 → "HH:mm" */
    fun formatTime(minutes: Int): String = String.format("%02d:%02d", minutes / 60, minutes % 60)

    fun formatCountdown(daysFromNow: Int, startMinutes: Int, now: Calendar = Calendar.getInstance()): String {
        return when {
            daysFromNow > 0 -> if (daysFromNow == 1) "明天" else "$daysFromNow 天后"
            else -> {
                // Today's countdown is measured against the current clock: a non-positive
                // difference reads as in class, and 135 minutes renders as "2 小时 15 分后".
                val diffMin = startMinutes - (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE))
                when {
                    diffMin <= 0 -> "正在上课"
                    diffMin < 60 -> "$diffMin 分钟后"
                    else -> "${diffMin / 60} 小时 ${diffMin % 60} 分后"
                }
            }
        }
    }
}
