/*
 * Drives the course screens end to end under Robolectric on a tall 400x2400 dp screen so many list
 * rows are laid out. Each test resets StubServer and clears CourseRepository's private flows by
 * reflection, then logIn starts MainActivity, fills the login form and waits for at least 14
 * courses. Screens are reached by navigating the nav graph directly, views are clicked, and
 * results are polled with waitUntil, which pumps the main looper for up to 30 s. The tests cover
 * search and filter with the detail sheet, cart order, grab progress counts, and the timetable
 * with its slot sheet.
 */
package com.peldalia.qiangke

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.peldalia.qiangke.data.model.GrabStats
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.ui.MainActivity
import com.peldalia.qiangke.ui.courses.CourseDetailActivity
import com.peldalia.qiangke.ui.courses.SlotCoursesSheet
import com.peldalia.qiangke.ui.courses.TimetableFragment
import com.peldalia.qiangke.ui.courses.WeekPickerSheet
import com.peldalia.qiangke.util.NoticePrefs
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer
import java.time.Duration

/** The course screens' jobs, from the app's start (log in with the seeded account) against the course-system stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class CoursesTest {

    /**
     * Set by logIn, so every test has to call logIn before touching act.
     */
    private lateinit var act: MainActivity

    @Before
    fun setUp() {
        // The server is started once per process and reset each time, so state from an earlier
        // test does not leak.
        StubServer.ensureStarted(); StubServer.reset()
        // The repository is a process-wide object: start each job from an empty session.
        CourseRepository.resetSessionCart()
        // Each named private flow gets its empty value; a name that no longer matches a field
        // makes getDeclaredField throw.
        listOf("_courses" to emptyList<Any>(), "_myTimetable" to emptyList<Any>(), "_grabStatusMap" to emptyMap<String, Any>(),
            "_grabAttemptInfoMap" to emptyMap<String, Any>(), "_grabStats" to GrabStats(), "_isLoadingCourses" to false,
        ).forEach { (name, value) ->
            @Suppress("UNCHECKED_CAST")
            (CourseRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableStateFlow<Any>).value = value
        }
    }

    private fun idle() {
        // The sleep lets network threads progress; idleFor advances the looper clock by 40 ms and
        // runs the tasks due in that time, delayed posts included.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            // The assert inside the loop turns a timeout into a failure that names the awaited
            // step.
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            idle()
        }
    }

    /** App start: the login form with the seeded account; MainActivity then loads courses and my timetable. */
    private fun logIn() {
        // The notice is agreed before the activity is built, because setup() runs it through
        // onCreate to onResume at once.
        NoticePrefs.agree(RuntimeEnvironment.getApplication())
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<EditText>(R.id.etStudentId).setText("20231010101")
        act.findViewById<EditText>(R.id.etPassword).setText("Campus@2024")
        act.findViewById<EditText>(R.id.etVpnPassword).setText("Vpn@2024")
        act.findViewById<View>(R.id.btnLogin).performClick()
        // The hidden login overlay is the sign that login finished.
        waitUntil("logged in") { !act.findViewById<View>(R.id.layoutLoginOverlay).isShown }
        waitUntil("courses loaded") { CourseRepository.courses.value.size >= 14 && !CourseRepository.isLoadingCourses.value }
    }

    /** Opens a destination of the nav graph (the grab tools sit behind the unlock gate: the tests start where it leads). */
    private fun open(dest: Int, args: Bundle? = null): Fragment {
        // Navigating directly bypasses the unlock gate in front of the grab tools.
        val host = act.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        host.navController.navigate(dest, args)
        idle()
        // After idling, the primary navigation fragment is the destination just opened.
        return host.childFragmentManager.primaryNavigationFragment!!
    }

    /**
     * Only positions with a bound view holder, that is rows actually laid out, are returned; rows
     * off screen are skipped.
     */
    private fun rows(rv: RecyclerView): List<View> =
        (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }

    private fun texts(rv: RecyclerView, id: Int) = rows(rv).map { it.findViewById<TextView>(id).text.toString() }

    private fun chip(root: View, label: String): Chip =
        generateSequence(listOf(root)) { l -> l.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<Chip>().first { it.text.toString() == label }

    @Test
    fun searchAndFilterNarrowTheCourseListAndTheDetailSheetAddsToTheCart() {
        logIn()
        val v = open(R.id.coursesFragment, bundleOf("hideBar" to true)).requireView()
        val rv = v.findViewById<RecyclerView>(R.id.rv_courses)
        // Waits for at least 5 laid-out rows and 10 adapter items, so the list is really
        // populated.
        waitUntil("list shown") { rows(rv).size >= 5 && rv.adapter!!.itemCount >= 10 }
        v.findViewById<EditText>(R.id.et_search).setText("操作系统")
        // The search matches two classes of the same course.
        waitUntil("search narrows: ${texts(rv, R.id.tv_course_name)}") { texts(rv, R.id.tv_course_name) == listOf("操作系统", "操作系统") }
        assertEquals("2 门课程", v.findViewById<TextView>(R.id.tv_result_count).text.toString())

        // The search is cleared so the filter works on the full list.
        v.findViewById<EditText>(R.id.et_search).setText("")
        v.findViewById<View>(R.id.btn_filter).performClick(); idle()
        val filter = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // The chips live inside the bottom sheet's window, so the search starts from its decor
        // view.
        chip(filter.window!!.decorView, "3 学分").performClick(); idle()
        chip(filter.window!!.decorView, "周二").performClick(); idle()
        filter.findViewById<View>(R.id.btn_apply)!!.performClick(); idle()
        // Tuesday classes of 3 credits and more; 大学英语（二） is passed in the plan, so it stays hidden.
        waitUntil("filter narrows: ${texts(rv, R.id.tv_course_name)}") {
            texts(rv, R.id.tv_course_name).sorted() == listOf("数据库系统", "操作系统", "计算机网络").sorted()
        }

        // A card opens the detail sheet; its button puts the course in the cart.
        rows(rv).first { it.findViewById<TextView>(R.id.tv_course_name).text == "计算机网络" }.performClick(); idle()
        val detail = ShadowDialog.getLatestDialog() as BottomSheetDialog
        waitUntil("detail shows the time") { detail.findViewById<TextView>(R.id.tv_detail_schedule)!!.text.contains("3-4") }
        assertEquals("王老师", detail.findViewById<TextView>(R.id.tv_detail_teacher)!!.text.toString())
        detail.findViewById<View>(R.id.btn_detail_select)!!.performClick(); idle()
        // Selected ids are mapped back to course codes through the loaded course list.
        assertEquals(listOf("CS202"), CourseRepository.selected.value.map { id -> CourseRepository.courses.value.first { it.id == id }.courseCode })
        assertEquals("已选 1 门课程", v.findViewById<TextView>(R.id.tv_cart_bar_count).text.toString())
    }

    /** Ticks the courses of [codes] (first class of each) on the courses screen, in that order. */
    private fun addToCart(vararg codes: String) {
        val v = open(R.id.coursesFragment, bundleOf("hideBar" to true)).requireView()
        val rv = v.findViewById<RecyclerView>(R.id.rv_courses)
        for (code in codes) {
            v.findViewById<EditText>(R.id.et_search).setText(code)
            // All visible rows must show the code before ticking, so a stale list from the
            // previous search is never clicked.
            waitUntil("$code found") { rows(rv).isNotEmpty() && rows(rv).all { it.findViewById<TextView>(R.id.tv_course_code).text == code } }
            rows(rv).first().findViewById<CheckBox>(R.id.cb_select).performClick(); idle()
        }
    }

    @Test
    fun addingToTheCartAndReorderingIt() {
        logIn()
        // Cart order follows the order of ticking.
        addToCart("CS203", "GE101", "IN102")
        val v = open(R.id.cartFragment).requireView()
        val rv = v.findViewById<RecyclerView>(R.id.rv_cart)
        waitUntil("cart rows") { texts(rv, R.id.tv_cart_name) == listOf("软件工程", "中国传统文化", "专业实训（一）") }
        // The summary sums the credits of all three courses: 7.
        assertTrue(v.findViewById<TextView>(R.id.tv_cart_summary).text.startsWith("共 3 门课程 · 7 学分"))

        rows(rv)[0].findViewById<View>(R.id.btn_cart_down).performClick()
        // Moving the first row down swaps it with the second, and the order numbers are rewritten
        // from #1.
        waitUntil("moved down, renumbered: ${texts(rv, R.id.tv_cart_order)}") {
            texts(rv, R.id.tv_cart_name) == listOf("中国传统文化", "软件工程", "专业实训（一）") &&
                texts(rv, R.id.tv_cart_order) == listOf("#1", "#2", "#3")
        }
        rows(rv)[2].findViewById<View>(R.id.btn_cart_up).performClick()
        waitUntil("moved up") { texts(rv, R.id.tv_cart_name) == listOf("中国传统文化", "专业实训（一）", "软件工程") }

        rows(rv)[0].findViewById<View>(R.id.ib_remove).performClick()
        waitUntil("removed") { texts(rv, R.id.tv_cart_name) == listOf("专业实训（一）", "软件工程") }
        // Plan ids have the form "jwc_<code>_01", so index 1 after splitting is the course code;
        // the stored order matches the visible list.
        assertEquals(listOf("IN102", "CS203"), CourseRepository.planOrder.value.map { id -> id.split('_')[1] })
    }

    @Test
    fun progressCountsAfterAGrab() {
        logIn()
        // Software engineering has seats; the second network class is refused (the course is already chosen).
        addToCart("CS203", "CS202")
        val cart = open(R.id.cartFragment).requireView()
        // The grab button only becomes enabled after the precheck completes.
        cart.findViewById<View>(R.id.btn_precheck).performClick()
        waitUntil("precheck done") { CourseRepository.precheckSummary.value.startsWith("预检完成") }
        idle()
        assertTrue("grab button enabled after the precheck", cart.findViewById<View>(R.id.btn_grab).isEnabled)
        cart.findViewById<View>(R.id.btn_grab).performClick()
        // Done means both grabs counted, none pending and the grab loop stopped.
        waitUntil("grab finished: ${CourseRepository.grabStats.value}") {
            CourseRepository.grabStats.value.let { it.total == 2 && it.pending == 0 } && !CourseRepository.isGrabbing.value
        }
        val v = open(R.id.progressFragment).requireView()
        idle()
        fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
        // Total, success, fail and pending, in that order.
        assertEquals(listOf("2", "1", "1", "0"),
            listOf(R.id.tv_progress_total, R.id.tv_progress_success, R.id.tv_progress_fail, R.id.tv_progress_pending).map(::text))
        // One success of two grabs gives 50%; the 3 credits are those of the one course grabbed.
        assertEquals("50%", text(R.id.tv_progress_pct))
        assertEquals("3 学分", text(R.id.tv_acquired_credits))
        assertEquals("已抢到 1 门课程", text(R.id.tv_acquired_courses))
    }

    @Test
    fun timetableShowsTheWeekAndASlotOpensItsCourses() {
        logIn()
        act.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.timetableFragment
        idle()
        val f = (act.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as TimetableFragment
        val grid = f.requireView().findViewById<ViewGroup>(R.id.grid_timetable)
        // The first child of the grid is skipped by the +1 on the period index, while day numbers
        // index a row's children directly.
        fun cell(day: Int, periodIdx: Int) =
            ((grid.getChildAt(periodIdx + 1) as ViewGroup).getChildAt(day)).findViewById<TextView>(R.id.cell_name).text.toString()
        fun pickWeek(week: Int) {
            f.requireView().findViewById<View>(R.id.tv_timetable_week).performClick(); idle()
            val picker = f.childFragmentManager.findFragmentByTag("week_picker") as WeekPickerSheet
            val weeks = picker.requireView().findViewById<GridLayout>(R.id.grid_week_picker)
            (0 until weeks.childCount).map(weeks::getChildAt).first { (it as TextView).text.toString().substringBefore('\n') == "$week" }.performClick()
            idle()
            assertEquals("第 $week 周 ▾", f.requireView().findViewById<TextView>(R.id.tv_timetable_week).text.toString())
        }

        // The seeded timetable has three courses.
        waitUntil("my timetable") { CourseRepository.myTimetable.value.size == 3 }
        pickWeek(10)
        // Mon/Wed OS, Tue networks, Fri PE; the Thursday networks class runs in weeks 1-8 only.
        assertEquals(listOf("操作系统", "计算机网络", "操作系统", "", "大学体育"),
            listOf(cell(1, 0), cell(2, 1), cell(3, 1), cell(4, 0), cell(5, 2)))
        pickWeek(5)
        assertEquals("计算机网络", cell(4, 0))

        // A slot (behind the unlock gate) lists my course and the classes that could go there.
        val sheet = SlotCoursesSheet.newInstance(1, 1, 2, setOf(5))
        sheet.show(f.childFragmentManager, "slot"); idle()
        val sv = sheet.requireView()
        val rv = sv.findViewById<RecyclerView>(R.id.rv_slot_courses)
        waitUntil("slot rows") { rows(rv).size == 2 }
        assertEquals(listOf("我的课表", "学科专业"), texts(rv, R.id.tv_slot_badge))
        assertTrue(sv.findViewById<TextView>(R.id.tv_slot_count).text.startsWith("你的课 1 门 · 可选 1 门"))
        val other = rows(rv)[1]
        other.findViewById<TextView>(R.id.btn_slot_add).performClick(); idle()
        // After adding, the row's button turns into the in-cart mark.
        assertEquals("✓ 在选课车", rows(rv)[1].findViewById<TextView>(R.id.btn_slot_add).text.toString())

        // The row opens the course detail page, which loads the class's time and room.
        rows(rv)[1].performClick(); idle()
        // Robolectric records the started intent instead of starting it, so the detail activity is
        // built from that intent by hand.
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(CourseDetailActivity::class.java.name, intent.component!!.className)
        val detail = Robolectric.buildActivity(CourseDetailActivity::class.java, intent).setup().get()
        // The location text shows a loading placeholder until the class details arrive.
        waitUntil("detail loaded") { !detail.findViewById<TextView>(R.id.tv_detail_location).text.contains("加载中") }
        assertTrue(detail.findViewById<TextView>(R.id.tv_detail_location).text.contains("A201"))
    }
}
