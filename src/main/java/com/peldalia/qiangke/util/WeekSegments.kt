/*
 * Converts between week-segment labels and week sets, and tests a class's weeks against the chosen
 * set, with null meaning no filter throughout.
 */
package com.peldalia.qiangke.util

/**
 * 周次段筛选 —— 用于在课表视图里只看第 1-9 周 / 第 10-18 周的课。
 *
 * - "全部"：不过滤
 * - "1-9 周"：上半学期
 * - "10-18 周"：下半学期
 */
object WeekSegments {
    const val ALL = "全部"
    const val FIRST_HALF = "1-9 周"
    const val SECOND_HALF = "10-18 周"

    val labels: List<String> = listOf(ALL, FIRST_HALF, SECOND_HALF)

    /** 把段标签翻译成周集合；"全部" 等其它标签返回 null，表示不过滤。 */
    fun weeksForLabel(label: String): Set<Int>? = when (label.replace(" ", "")) {
        "1-9周" -> (1..9).toSet()
        "10-18周" -> (10..18).toSet()
        else -> null  // "全部" 及其它标签走"不过滤"
    }

    /** 把周集合转回段标签（用于 UI 显示当前选择） */
    fun labelForWeeks(weeks: Set<Int>?): String = when {
        weeks == null -> ALL
        // A single week gets a label outside the labels list, for example {5} gives "第 5 周".
        weeks.size == 1 -> "第 ${weeks.first()} 周"
        weeks == (1..9).toSet() -> FIRST_HALF
        weeks == (10..18).toSet() -> SECOND_HALF
        else -> ALL
    }

    /** 课程的周集合与筛选条件是否有交集（任意一个周匹配就算） */
    fun slotMatches(slotWeeks: Set<Int>, filterWeeks: Set<Int>?): Boolean {
        if (filterWeeks == null) return true
        // With a real filter, a slot with no weeks never matches.
        if (slotWeeks.isEmpty()) return false
        return slotWeeks.any { it in filterWeeks }
    }
}
