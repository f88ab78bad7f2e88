/*
 * Maps calendar dates to teaching-week numbers and term labels using a hard-coded list of terms.
 * Text passed to updateFromText can set a week override and a label override, which take priority
 * in currentWeek and termLabel until clearOverride resets them. The override fields are volatile,
 * so a write on one thread is visible to readers on others. currentWeekText joins the label and
 * the week into one display string.
 */
package com.peldalia.qiangke.util

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Calendar

/**
 * 学期元数据与"今天是第几周"推算。
 *
 * 超出任何已配置学期时返回 null。
 */
object SemesterCalendar {

    data class Term(
        val code: String,
        val name: String,
        val start: LocalDate,
        val weeks: Int
    )

    @Volatile private var jwcWeekOverride: Int? = null
    @Volatile private var jwcTermLabelOverride: String? = null

    /**
     * 从教务处响应文本里嗅探学期标签与教学周（尽力而为）。
     * 嗅探到教学周则作为"今天是第几周"的覆盖值，优先于 [TERMS] 按起始日推算的结果。
     */
    fun updateFromText(text: String) {
        // Only the first "第 N 周" match counts, and only for values 1 to 30. If nothing matches,
        // the previous override stays in place.
        Regex("第\\s*(\\d{1,2})\\s*周").find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?.takeIf { it in 1..30 }?.let { jwcWeekOverride = it }
        // The first match wins. It is either a year-range label ending in term 1 or 2, or a "YYYY
        // 秋/春季学期" label.
        Regex("(20\\d{2}[-—~至]20\\d{2}[-—~至][12][^-—~至\\s]*|20\\d{2}\\s*秋季学期|20\\d{2}\\s*春季学期)")
            .find(text)?.value?.trim()?.takeIf { it.isNotEmpty() }?.let { jwcTermLabelOverride = it }
    }

    /** 清除嗅探覆盖值，交给按起始日推算重新接管。 */
    fun clearOverride() {
        jwcWeekOverride = null
        jwcTermLabelOverride = null
    }

    // 已配置的学期：代码、展示名、第一周周一、总周数。
    private val TERMS = listOf(
        Term("2026-2027-1-1", "2026 秋季学期", LocalDate.parse("2026-08-31"), 18)
    )

    fun currentWeek(now: Calendar = Calendar.getInstance()): Int? {
        // The override is returned whatever date `now` holds.
        jwcWeekOverride?.let { return it }
        return weekOf(dateFrom(now))
    }

    fun weekOf(date: LocalDate): Int? {
        for (term in TERMS) {
            // This is the inclusive last day of the term. For example, 2026-08-31 plus 18 weeks
            // minus one day gives 2027-01-03.
            val end = term.start.plusWeeks(term.weeks.toLong()).minusDays(1)
            if (!date.isBefore(term.start) && !date.isAfter(end)) {
                // 2026-09-10 is 10 days after the start, so the result is 10 / 7 + 1 = week 2.
                return (ChronoUnit.DAYS.between(term.start, date) / 7 + 1).toInt()
            }
        }
        return null
    }

    fun weekOf(now: Calendar): Int? = weekOf(dateFrom(now))

    /** 当前（最新定义的）学期总教学周数，[TERMS] 为空时退化为默认 18 周。 */
    fun termWeeks(): Int = TERMS.lastOrNull()?.weeks ?: 18

    /** 当前学期第 [week] 教学周起始日（周一）；超出学期范围或无学期数据时返回 null。 */
    fun weekStartDate(week: Int): LocalDate? {
        val term = TERMS.lastOrNull() ?: return null
        if (week < 1 || week > term.weeks) return null
        return term.start.plusWeeks((week - 1).toLong())
    }

    /** 给定日历与天数偏移，返回对应日期。 */
    fun datePlusDays(now: Calendar, days: Int): LocalDate = dateFrom(now).plusDays(days.toLong())

    fun termLabel(now: Calendar = Calendar.getInstance()): String {
        val date = dateFrom(now)
        val term = TERMS.lastOrNull { term ->
            val end = term.start.plusWeeks(term.weeks.toLong()).minusDays(1)
            !date.isBefore(term.start) && !date.isAfter(end)
        }
        // The sniffed label wins over the term that covers the date.
        return jwcTermLabelOverride ?: term?.name ?: "当前学期"
    }

    fun currentWeekText(now: Calendar = Calendar.getInstance()): String {
        val week = currentWeek(now)
        return if (week != null) {
            "${termLabel(now)} · 第 $week 周"
        } else {
            "${termLabel(now)} · 教学周待同步"
        }
    }

    /** 周一=1 … 周日=7。 */
    fun dayOfWeek(now: Calendar = Calendar.getInstance()): Int {
        val d = now.get(Calendar.DAY_OF_WEEK)
        // Calendar numbers Sunday as 1 and Monday to Saturday as 2 to 7. Subtracting one maps
        // Monday to 1, and Sunday becomes 7.
        return if (d in Calendar.MONDAY..Calendar.SATURDAY) d - 1 else 7
    }

    /**
     * Calendar.MONTH counts from zero, hence the +1.
     */
    private fun dateFrom(now: Calendar): LocalDate =
        LocalDate.of(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))
}
