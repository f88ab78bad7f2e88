/*
 * Builds the ordered list of courses occupying one day and period range. Timetable entries and
 * term courses each pass the same overlap and week test, become SlotItem values with state flags,
 * then are joined and sorted by state rank.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.data.model.MyCourse
import com.peldalia.qiangke.util.ScheduleParser
import com.peldalia.qiangke.util.WeekSegments

/**
 * 把「我的课表」「选课学期课程」「抢课状态」三路数据归并成某天某节次上互斥的 SlotItem 列表。
 *
 * 每节课只可能是其中一种状态：课表自带（fromTimetable）/已到手（mine）/加入志愿（inCart）/可加入（selectable）。
 */
object SlotResolver {

    /**
     * @param selected 已加入抢课清单的课程 id。
     */
    fun resolve(
        day: Int, pStart: Int, pEnd: Int,
        allCourses: List<Course>,
        statusMap: Map<String, GrabStatus>,
        myTimetable: List<MyCourse>,
        selected: Set<String>,
        weekFilter: Set<Int>? = null
    ): List<SlotItem> {
        // An entry counts if any of its slots overlaps the range: slot periods 3–4 against pStart
        // 4 and pEnd 5 pass, since 3 <= 5 and 4 >= 4.
        val fromMTimetable = myTimetable.mapNotNull { mc ->
            val hit = mc.slots.any { s ->
                s.day == day && s.startPeriod <= pEnd && s.endPeriod >= pStart &&
                    WeekSegments.slotMatches(s.weeks, weekFilter)
            }
            if (hit) SlotItem(mc.toListCourse(), selectable = false, inCart = false,
                mine = true, fromTimetable = true, myCourse = mc) else null
        }
        val fromCourses = allCourses.mapNotNull { c ->
            val slots = ScheduleParser.parse(c.schedule).filter { s ->
                s.day == day && s.startPeriod <= pEnd && s.endPeriod >= pStart &&
                    WeekSegments.slotMatches(s.weeks, weekFilter)
            }
            if (slots.isEmpty()) return@mapNotNull null
            val status = statusMap[c.id]
            val mine = status == GrabStatus.SUCCESS
            // The flags are exclusive in order: a successful grab beats the cart, a course in
            // either is never selectable, and excluded or known-full courses keep all flags false.
            val inCart = !mine && c.id in selected
            val selectable = !mine && !inCart && !c.isExcluded && !c.isKnownFull
            // For owned courses seq strips the prefix, so id jwc_CS101_02 with code CS101 gives
            // 02; an id without that prefix is kept whole.
            SlotItem(c, selectable, inCart, mine,
                myCourse = if (mine) MyCourse(
                    name = c.name,
                    code = c.courseCode,
                    seq = c.id.removePrefix("jwc_${c.courseCode}_"),
                    teacher = c.teacher, credits = c.credits,
                    campus = c.campus, location = c.location
                ) else null
            )
        }
        // sortedBy is stable, so equal ranks keep timetable-then-course order; rank 4 holds
        // courses with no flag set.
        return (fromMTimetable + fromCourses).sortedBy {
            when {
                it.fromTimetable -> 0
                it.mine -> 1
                it.inCart -> 2
                it.selectable -> 3
                else -> 4
            }
        }
    }
}
