/*
 * Tests the rules behind the course screens without drawing them. Each test clears the session
 * cart, writes five courses into CourseRepository's private _courses flow by reflection and builds
 * a fresh MainViewModel. View-model outputs are read through await, which keeps a collector active
 * and pumps the main looper until the wanted value appears or five seconds pass. SlotResolver,
 * WeekSegments and ScheduleParser are called directly with fixed input.
 */
package com.peldalia.qiangke

import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.data.model.MyCourse
import com.peldalia.qiangke.data.model.OpenState
import com.peldalia.qiangke.data.model.Priority
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.ui.MainViewModel
import com.peldalia.qiangke.ui.OpenStateCounts
import com.peldalia.qiangke.ui.courses.SlotResolver
import com.peldalia.qiangke.util.ScheduleParser
import com.peldalia.qiangke.util.ScheduleSlot
import com.peldalia.qiangke.util.WeekSegments
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the course screens rest on: list filters and sort, open-state counts, slot merging, week segments. */
@RunWith(RobolectricTestRunner::class)
class CoursesRulesTest {

    /**
     * The id becomes "jwc_<code>_01"; a rating above zero passes 5 in the next position, otherwise
     * 0.
     */
    private fun course(
        id: String, name: String, teacher: String = "", credits: Float = 2f, priority: Priority = Priority.NORMAL,
        code: String = id, capacity: Int = 0, enrolled: Int = 0, rating: Float = 0f, schedule: String = "",
        excluded: Boolean = false, openState: OpenState = OpenState.SCHEDULED,
    ) = Course("jwc_${code}_01", name, teacher, credits, "", priority, "龙湖校区", code, capacity, enrolled,
        rating, if (rating > 0f) 5 else 0, schedule, "", "", excluded, openState)

    /**
     * Seats left are capacity minus enrolled: maths 30, English 1, algebra 40, as the seat sort
     * below expects.
     */
    private val math = course("MATH1001", "高等数学", "李书恒", 4f, Priority.URGENT, capacity = 60, enrolled = 30,
        rating = 4.2f, schedule = "周一 1-2节 [1-16周]")
    private val english = course("ENG1001", "大学英语", "王婉", 2f, Priority.HIGH, capacity = 40, enrolled = 39,
        rating = 4.8f, schedule = "周三 3-4节 [1-9周]")
    private val algebra = course("MATH2002", "线性代数", "李四", 3f, capacity = 50, enrolled = 10,
        rating = 3.9f, schedule = "周一 1-2节 [10-18周]")
    /**
     * The only course whose open state is not SCHEDULED.
     */
    private val art = course("ART1001", "艺术鉴赏", "赵六", 1f, Priority.ELECTIVE, openState = OpenState.POOL_ABSENT)
    /**
     * Marked excluded, so it never shows in the list, though it is still counted in
     * openStateCounts.
     */
    private val passed = course("STAT1001", "统计学原理", "钱七", excluded = true)

    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        // CourseRepository is a process-wide object, so each test starts with an empty cart.
        CourseRepository.resetSessionCart()
        @Suppress("UNCHECKED_CAST")
        val courses = CourseRepository::class.java.getDeclaredField("_courses")
            .apply { isAccessible = true }.get(null) as MutableStateFlow<List<Course>>
        // Stored out of order, so each expected order has to come from the view model's sort, not
        // from insertion.
        courses.value = listOf(english, art, algebra, passed, math)
        vm = MainViewModel()
    }

    /** Subscribes to [flow] and idles the main looper until [ok] holds (or 5 s pass); returns the last value. */
    private fun <T> await(flow: StateFlow<T>, ok: (T) -> Boolean): T {
        val job = vm.viewModelScope.launch { flow.collect {} }
        val end = System.currentTimeMillis() + 5_000
        while (!ok(flow.value) && System.currentTimeMillis() < end) {
            // Idling the main looper runs posted work; the short sleep gives other threads time
            // between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        job.cancel()
        // The last value is returned even after a timeout, so the assertion that follows shows
        // what the flow actually held.
        return flow.value
    }

    private fun names(expected: List<Course>): List<String> =
        await(vm.filteredCourses) { list -> list.map { it.name } == expected.map { it.name } }.map { it.name }

    @Test
    fun searchAndOpenStateNarrowTheListAndHideExcludedCourses() {
        // Default: only courses open this term, excluded ones hidden, sorted by priority then rating.
        assertEquals(listOf("高等数学", "大学英语", "线性代数"), names(listOf(math, english, algebra)))
        // "math" matches the codes MATH1001 and MATH2002.
        vm.setSearch("math")   // course code, case-insensitive
        assertEquals(listOf("高等数学", "线性代数"), names(listOf(math, algebra)))
        vm.setSearch("王婉")    // teacher
        assertEquals(listOf("大学英语"), names(listOf(english)))
        // The search is cleared first, else it would still narrow the open-state result.
        vm.setSearch("")
        vm.setOpenStateFilter("暂未开课")
        assertEquals(listOf("艺术鉴赏"), names(listOf(art)))
    }

    @Test
    fun filterSheetNarrowsByCreditsTimeAndConflicts() {
        // "3 学分" keeps 3 credits and more: maths with 4 and algebra with 3, not English with 2.
        vm.applyFilter(null, "3 学分", "全部", "", "", "全部", false)
        assertEquals(listOf("高等数学", "线性代数"), names(listOf(math, algebra)))
        // Each call passes every filter field, so the credit filter from the previous call is
        // gone; "4.5+" keeps only English at 4.8.
        vm.applyFilter(null, "全部", "4.5+", "", "", "全部", false)
        assertEquals(listOf("大学英语"), names(listOf(english)))
        // Monday 1-2 in weeks 1-9: algebra runs in weeks 10-18 only.
        vm.applyFilter(null, "全部", "全部", "", "", "全部", false, "周一", "1-2 节", "1-9 周")
        assertEquals(listOf("高等数学"), names(listOf(math)))
        // With maths in the cart, algebra (same slot, overlapping weeks 10-16) clashes and goes.
        vm.toggleSelect(math.id)
        vm.applyFilter(null, "全部", "全部", "", "", "全部", false, avoidConflicts = true)
        assertEquals(listOf("高等数学", "大学英语"), names(listOf(math, english)))
    }

    @Test
    fun sortOrdersByCreditsSeatsOrRating() {
        vm.setSortBy("credits")
        // Credits 4, 3, 2.
        assertEquals(listOf("高等数学", "线性代数", "大学英语"), names(listOf(math, algebra, english)))
        vm.setSortBy("seats")   // 40, 30 and 1 seats left
        assertEquals(listOf("线性代数", "高等数学", "大学英语"), names(listOf(algebra, math, english)))
        vm.setSortBy("rating")
        // Ratings 4.8, 4.2, 3.9.
        assertEquals(listOf("大学英语", "高等数学", "线性代数"), names(listOf(english, math, algebra)))
    }

    @Test
    fun openStateCountsSplitTheWholeList() {
        val counts = await(vm.openStateCounts) { it.total > 0 }
        // Maths, English, algebra and the excluded statistics course are SCHEDULED and count as
        // opening; art is the one not open.
        assertEquals(OpenStateCounts(opening = 4, notOpen = 1), counts)
        assertEquals(5, counts.total)
    }

    @Test
    fun slotResolverMergesTimetableGrabbedCartAndOpenCourses() {
        // A timetable course on day 1, periods 1-2, weeks 1 to 16.
        val mine = MyCourse("大学物理", "PHYS1001", "03", "孙老师", 3f, "龙湖校区", "博学楼 A201",
            listOf(ScheduleSlot(1, 1, 2, (1..16).toSet())))
        val grabbed = course("HIST1002", "中国近现代史", schedule = "周一 1-2节 [1-16周]")
        val full = course("PE1001", "体育", capacity = 30, enrolled = 30, schedule = "周一 1-2节")
        val otherDay = course("CHEM1001", "普通化学", schedule = "周二 1-2节")
        // Input order is mixed, so the expected order shows the resolver ranking timetable,
        // grabbed, cart and other courses.
        val items = SlotResolver.resolve(
            day = 1, pStart = 1, pEnd = 2,
            allCourses = listOf(full, algebra, math, grabbed, english, otherDay),
            statusMap = mapOf(grabbed.id to GrabStatus.SUCCESS),
            myTimetable = listOf(mine),
            selected = setOf(math.id),
            weekFilter = setOf(3),
        )
        // Algebra (weeks 10-18), English (Wednesday) and chemistry (Tuesday) are not in this slot.
        assertEquals(listOf("大学物理", "中国近现代史", "高等数学", "体育"), items.map { it.course.name })
        val (timetable, got, cart, fullItem) = items
        assertTrue(timetable.fromTimetable && timetable.mine && timetable.myCourse == mine)
        assertTrue(got.mine && !got.fromTimetable && !got.inCart && !got.selectable)
        // The grabbed course's code and class number come from its id "jwc_HIST1002_01".
        assertEquals("HIST1002" to "01", got.myCourse!!.code to got.myCourse!!.seq)
        assertTrue(cart.inCart && !cart.selectable)
        // The PE class is full (30 of 30), so it cannot be added.
        assertFalse(fullItem.selectable || fullItem.inCart || fullItem.mine)
        // An open course in the slot can be added.
        val open = SlotResolver.resolve(1, 1, 2, listOf(math), emptyMap(), emptyList(), emptySet()).single()
        assertTrue(open.selectable && open.myCourse == null)
    }

    @Test
    fun weekSegmentsTranslateLabelsAndMatchSlots() {
        assertEquals((1..9).toSet(), WeekSegments.weeksForLabel("1-9 周"))
        assertEquals((10..18).toSet(), WeekSegments.weeksForLabel("10-18周"))
        assertNull(WeekSegments.weeksForLabel("全部"))
        assertEquals("第 3 周", WeekSegments.labelForWeeks(setOf(3)))
        assertEquals(WeekSegments.SECOND_HALF, WeekSegments.labelForWeeks((10..18).toSet()))
        assertEquals(WeekSegments.ALL, WeekSegments.labelForWeeks(null))
        assertTrue(WeekSegments.slotMatches(setOf(5, 6), null))
        // One shared week (10) is enough to match.
        assertTrue(WeekSegments.slotMatches(setOf(9, 10), (10..18).toSet()))
        assertFalse(WeekSegments.slotMatches(setOf(1, 2), (10..18).toSet()))
        // An empty slot week set never matches a filter, unlike TodayFragment's chips, where an
        // empty set counts as every week.
        assertFalse(WeekSegments.slotMatches(emptySet(), setOf(3)))
        // Course time texts: a list beside a range keeps the listed weeks; periods are no weeks.
        assertEquals(setOf(1, 3, 5) + (8..17), ScheduleParser.parseWeeks("1,3,5,8-17周"))
        // "1-2节" is read as periods, so the week set is only 9 to 16.
        assertEquals((9..16).toSet(), ScheduleParser.parse("9-16周周二1-2节").single().weeks)
    }
}
