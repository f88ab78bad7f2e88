/*
 * Turns free-form timetable text into ScheduleSlot values and checks slots for clashes. parse
 * splits the raw text on line breaks and separators and cuts each piece at '@'. parseSegment then
 * finds a weekday, a period range and a week expression in each piece, and parseWeeks turns that
 * week expression into week numbers. Each non-blank raw string's result is cached in a concurrent
 * map for the object's lifetime, so repeated inputs skip parsing. isConflict and hasConflict
 * compare slots by day, overlapping periods and shared weeks.
 */
package com.peldalia.qiangke.util

import java.util.concurrent.ConcurrentHashMap

object ScheduleParser {
    /** 教学周总数。 */
    const val TOTAL_WEEKS = 18

    private val weekRangeRegex = Regex("""第?\s*(\d+)\s*周?\s*[-–—~]\s*第?\s*(\d+)\s*周?""")
    private val weekSingleRegex = Regex("""第?\s*(\d+)\s*周""")
    private val anyDigitsRegex = Regex("""\d+""")
    private val dayChineseRegex = Regex("""周[一二三四五六日天]|星期[一二三四五六日天]""")
    private val dayTempleRegex = Regex("""礼拜[一二三四五六日天]""")
    private val dayDigitRegex = Regex("""周(\d)""")
    private val periodRangeRegex = Regex("""第?\s*(\d+)\s*[-–—~]\s*(\d+)\s*节""")
    private val periodSingleDiRegex = Regex("""第\s*(\d+)\s*节""")
    private val periodSingleRegex = Regex("""(\d+)\s*节""")
    /**
     * Matches a half- or full-width bracketed part that holds a digit and no 节 before its closing
     * bracket, so "(1-16周)" matches but "(1-2节)" does not.
     */
    private val weekParenRegex = Regex("""[（(](?![^)）]*节)[^)）]*\d[^)）]*[)）]""")
    /**
     * Optional 第, a number, up to 12 non-节 chars, then 周 and up to 6 trailing chars that are
     * neither 节 nor digits, so suffixes like "(单周)" are kept.
     */
    private val weekLooseRegex = Regex("""第?\s*\d+[^节]{0,12}周[^节\d]{0,6}""")

    private val dayNames = mapOf(
        "一" to 1, "二" to 2, "三" to 3, "四" to 4,
        "五" to 5, "六" to 6, "日" to 7, "天" to 7
    )

    private val parseCache = ConcurrentHashMap<String, List<ScheduleSlot>>()

    /** 取标签中最后一个中文星期字，返回 1..7；找不到时返回 null。 */
    fun parseDay(label: String): Int? {
        val t = label.trim()
        // The last weekday char wins, so "星期一至星期三" gives 3; 日 and 天 both map to 7.
        val index = t.indexOfLast { it in "一二三四五六日天" }
        if (index < 0) return null

        return dayNames[t[index].toString()]
    }

    /** 把全角数字及全角连接符转为半角。 */
    private fun normalizeHalfWidth(s: String): String {
        val sb = StringBuilder(s.length)
        for (ch in s) {
            // Full-width digits map by offset from '０', so '９' becomes '9'.
            sb.append(
                when (ch) {
                    in '０'..'９' -> '0' + (ch - '０')
                    '－' -> '-'
                    '～' -> '~'
                    else -> ch
                },
            )
        }

        return sb.toString()
    }

    /** 解析周次位图："011111011111010000" → weeks。 */
    fun parseWeekBitmask(text: String): Set<Int>? {
        val t = text.trim()
        // Needs at least 8 chars of only 0 and 1, so plain numbers like "10" are not read as
        // masks; char i sets week i+1, so "0110000000" gives {2, 3}, while an all-zero mask gives
        // an empty set rather than null.
        if (t.length >= 8 && t.all { it == '0' || it == '1' }) {
            val weeks = mutableSetOf<Int>()
            t.forEachIndexed { index, c -> if (c == '1') weeks.add(index + 1) }

            return weeks
        }

        return null
    }

    /**
     * 解析教务系统周数文本，如 "第1周"/"1-6周"/"1,3,5,8-17周/单周"。
     */
    fun parseWeeks(text: String): Set<Int> {
        val weeks = sortedSetOf<Int>()
        // 把全角数字/标点先归一化为半角，处理"9－10 周"这类场景。
        val normalized = normalizeHalfWidth(text)
            .replace("，", ",")
            .replace("、", ",")
        // 区间："9-10周"
        weekRangeRegex.findAll(normalized).forEach { match ->
            val start = match.groupValues[1].toIntOrNull() ?: return@forEach
            val end = match.groupValues[2].toIntOrNull() ?: return@forEach
            // Only weeks 1..30 in ascending order count; a reversed range such as "10-9周" adds
            // nothing.
            if (start in 1..30 && end in 1..30 && start <= end) {
                weeks.addAll(start..end)
            }
        }
        // 单个周次："第12周"
        weekSingleRegex.findAll(normalized).forEach { match ->
            val single = match.groupValues[1].toIntOrNull() ?: return@forEach
            if (single in 1..30) weeks.add(single)
        }
        // 兜底：抓取所有数字
        if ((weeks.isEmpty() || normalized.contains(',')) && normalized.isNotBlank()) {
            anyDigitsRegex.findAll(normalized).forEach { match ->
                val digit = match.value.toIntOrNull() ?: return@forEach
                if (digit in 1..30) weeks.add(digit)
            }
        }
        if (weeks.isEmpty()) return emptySet()
        // 单周 is checked before 双周; "1-6周/单周" gives {1, 3, 5}.
        return when {
            normalized.contains("单周") -> weeks.filter { it % 2 == 1 }.toSet()
            normalized.contains("双周") -> weeks.filter { it % 2 == 0 }.toSet()
            else -> weeks.toSet()
        }
    }

    fun parse(raw: String): List<ScheduleSlot> {
        if (raw.isBlank()) return emptyList()

        // Blank input is never cached; under contention doParse may run twice for a key, and the
        // first stored list is returned.
        return parseCache.getOrPut(raw) { doParse(raw) }
    }

    private fun doParse(raw: String): List<ScheduleSlot> {
        val slots = mutableListOf<ScheduleSlot>()
        // Each piece yields at most one slot; pieces lacking a day or period are dropped.
        val parts = raw.split("\n", " | ", "｜", ";", "；")
        for (part in parts) {
            // 丢弃 @ 之后的部分。
            val seg = part.substringBefore('@')
            val slot = parseSegment(seg) ?: continue
            slots.add(slot)
        }

        return slots
    }

    private fun parseSegment(seg: String): ScheduleSlot? {
        val trimmed = seg.trim()
        if (trimmed.isEmpty()) return null
        // Tried in order: 周/星期 with a Chinese day, then 礼拜, then 周 with a digit.
        val dayMatcher = dayChineseRegex.find(trimmed)
            ?: dayTempleRegex.find(trimmed)
            ?: dayDigitRegex.find(trimmed)
        // For "周3" parseDay finds no Chinese day, so the captured digit is used if it is in 1..7.
        val day = (
            if (dayMatcher != null) {
                // "周N" 形式取捕获的数字
                parseDay(dayMatcher.value)
                    ?: dayMatcher.groupValues.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1..7 }
            } else {
                if (trimmed.contains("周日") || trimmed.contains("星期日")) 7 else null
            }
        ) ?: return null
        val periodMatcher = periodRangeRegex.find(trimmed)
            ?: periodSingleDiRegex.find(trimmed)
            ?: periodSingleRegex.find(trimmed)
            ?: return null
        val start = periodMatcher.groupValues[1].toIntOrNull() ?: return null
        // Only the range regex has a second group: "3-4节" gives 3..4, "第5节" gives 5..5.
        val end = if (periodMatcher.groupValues.size > 2) {
            periodMatcher.groupValues[2].toIntOrNull() ?: start
        } else start
        // Periods must lie in 1..20 with start not after end, otherwise the segment is dropped.
        if (start !in 1..20 || end !in 1..20 || start > end) return null

        // 优先取不含"节"且带数字的括号片段，其次取"第N…周…"片段。
        val weekText = weekParenRegex.find(trimmed)?.value
            ?: weekLooseRegex.find(trimmed)?.value
            ?: ""
        val parsedWeeks = parseWeeks(weekText)

        // An empty week text parses to an empty set, so the slot then covers every teaching week
        // 1..TOTAL_WEEKS.
        return ScheduleSlot(
            day = day,
            startPeriod = start,
            endPeriod = end,
            weeks = if (parsedWeeks.isEmpty()) (1..TOTAL_WEEKS).toSet() else parsedWeeks
        )
    }

    fun isConflict(a: ScheduleSlot, b: ScheduleSlot): Boolean {
        if (a.day != b.day) return false
        // Inclusive overlap: periods 3-4 and 4-5 clash at 4, while 1-2 and 3-4 do not.
        val periodsOverlap = a.startPeriod <= b.endPeriod && b.startPeriod <= a.endPeriod
        if (!periodsOverlap) return false

        return a.weeks.any { it in b.weeks }
    }

    fun hasConflict(candidate: List<ScheduleSlot>, busy: List<ScheduleSlot>): Boolean {
        // True if any candidate slot clashes with any busy slot; an empty list on either side
        // gives false.
        return candidate.any { c -> busy.any { b -> isConflict(c, b) } }
    }
}
