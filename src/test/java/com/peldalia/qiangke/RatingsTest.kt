/*
 * Drives the rating screens end to end under Robolectric against StubServer. Each test binds the
 * device to one student id in setUp, then opens a screen by calling its static start helper on a
 * plain host activity and building whatever intent the host recorded. The test then polls the
 * visible text until the expected data shows. The main looper is paused under Robolectric, so
 * every wait also advances it by hand. The last test calls RatingRepository directly: it checks
 * name-key folding, and that after a failed prefetch a second prefetch of the same key does not
 * fill the aggregate while refreshOne does.
 */
package com.peldalia.qiangke

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.remote.ControlAuthStore
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.RatingRepository
import com.peldalia.qiangke.ui.MainActivity
import com.peldalia.qiangke.ui.rating.RatingListActivity
import com.peldalia.qiangke.ui.trating.CourseRatingActivity
import com.peldalia.qiangke.ui.trating.TeacherDetailActivity
import com.peldalia.qiangke.ui.trating.TeacherRatingActivity
import com.peldalia.qiangke.util.NoticePrefs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** Teacher and course ratings (issue 9) against the control plane's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class RatingsTest {
    /**
     * A getter, so each use returns the application of the current test's Robolectric environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Used by setUp and the badge test's login; the posted-review test asserts the device is still
     * bound to this same id afterwards.
     */
    private val sid = "20231010101"

    @Before
    fun setUp() {
        // Reset before each test so reviews posted by one test don't change the counts another
        // expects, such as the single rating the course detail shows before posting.
        StubServer.ensureStarted(); StubServer.reset()
        // Set directly, so screens reading the current student work without a login.
        CourseRepository.currentStudentId = sid
        // Every rating call below depends on this binding; the last test removes it with
        // ControlAuthStore.clear to make a fetch fail.
        assertNotNull(ConfigRepository.bindAndRefresh(app, sid))
    }

    /**
     * Depth-first, each parent before its children, so the list follows the view hierarchy.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Only shown TextViews count, so text in hidden tabs or gone sections never satisfies a
     * contains check; EditTexts are TextViews, so typed input appears too.
     */
    private fun screen(a: Activity) =
        views(a.window.decorView).filter { it is TextView && it.isShown }.joinToString("\n") { (it as TextView).text }

    /**
     * Background network work needs real time to pass, so each round advances the looper one frame
     * and then sleeps about 20 ms, for up to 20 seconds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // advances the paused clock a frame, so layout passes (RecyclerView rows) run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (cond()) return
            // Fails with the label once the deadline passes, instead of looping forever.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** An activity to start the screens from, as the app does. */
    private val host by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }

    /** Runs what [from]'s last startActivity started. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> started(from: Activity = host): T {
        // nextStartedActivity removes the recorded intent, so each launch can be consumed only
        // once; a second call for the same launch gets null and fails at the component.
        val intent = shadowOf(from).nextStartedActivity
        // The recorded intent is handed to buildActivity, so the screen sees the extras its start
        // helper put in; if T doesn't match the class actually started, the unchecked cast fails
        // where the result is assigned.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    @Test
    fun discoveryListsTeachersAndSearchNarrowsThem() {
        TeacherRatingActivity.start(host)
        val a = started<TeacherRatingActivity>()
        waitFor("teacher cards") { screen(a).contains("李老师") && screen(a).contains("钱老师") }
        a.findViewById<EditText>(R.id.etSearch).setText("外国语")
        // Moves the paused clock 400 ms past the typing, so work the search field posts with a
        // delay can run before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // Checking that one teacher appears and another disappears rules out a result that only
        // appends matches to the list.
        waitFor("search result") { screen(a).contains("褚老师") && !screen(a).contains("李老师") }
        a.findViewById<View>(R.id.btnTabCourse).performClick()
        waitFor("course cards") { screen(a).contains("操作系统") && screen(a).contains("任课 李老师 ★4.6") }
    }

    @Test
    fun teacherDetailShowsItsReviewsScoresAndCourses() {
        TeacherDetailActivity.start(host, "李老师")
        val a = started<TeacherDetailActivity>()
        waitFor("reviews") { screen(a).contains("讲课条理清楚，例子多，答疑很耐心") }
        // Taken once, so a failed assertion prints the whole screen.
        val s = screen(a)
        // 42 baseline votes of 4.6 and one review of 5 stars
        assertTrue(s, s.contains("43 人评分") && s.contains("同学评价 (1)") && s.contains("所授课程 (1)"))
        // With the score formatted to one decimal, (42 × 4.6 + 5) / 43 = 198.2 / 43 ≈ 4.61 still
        // shows as 4.6.
        assertEquals("4.6", a.findViewById<TextView>(R.id.tvScore).text.toString())
    }

    @Test
    fun postedReviewReachesTheStandInAndShowsAsMyReview() {
        CourseRatingActivity.start(host, "操作系统")
        val a = started<CourseRatingActivity>()
        // One rating before posting; the wait below expects two, which proves the new review was
        // counted.
        waitFor("course detail") { screen(a).contains("1 人评分") }
        a.findViewById<View>(R.id.btnWrite).performClick()
        // Runs the fragment transaction that shows the sheet, so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = a.supportFragmentManager.findFragmentByTag("ReviewPostSheet")!!.requireView()
        sheet.findViewById<RatingBar>(R.id.ratingOverall).rating = 4f
        sheet.findViewById<EditText>(R.id.etContent).setText("实验课收获大，老师答疑及时")
        sheet.findViewById<View>(R.id.btnSubmit).performClick()
        // The own review shows under its pending-moderation label while the count already includes
        // it.
        waitFor("my review") { screen(a).contains("审核中") && screen(a).contains("2 人评分") }
        assertEquals("实验课收获大，老师答疑及时", a.findViewById<TextView>(R.id.tvMyContent).text.toString())
        assertEquals("已提交，人工审核通过后公开展示", ShadowToast.getTextOfLatestToast())
        assertEquals("the device stays bound to the student", sid, ControlAuthStore.studentId(app))
    }

    @Test
    fun courseListBadgeOpensTheRatingListWithTheAggregate() {
        NoticePrefs.agree(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.etStudentId).text = sid
        main.findViewById<TextView>(R.id.etPassword).text = "Campus@2024"
        main.findViewById<TextView>(R.id.etVpnPassword).text = "Vpn@2024"
        main.findViewById<View>(R.id.btnLogin).performClick()
        waitFor("courses") { CourseRepository.courses.value.any { it.name == "操作系统" } }
        // the course list behind the grab-zone gate
        (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.navigate(R.id.coursesFragment)
        // Set inside the wait, so the view clicked is the one found when the condition held.
        var badge: View? = null
        waitFor("rating badge") {
            badge = views(main.window.decorView).firstOrNull { it.id == R.id.tv_rating && it.isShown }
            badge != null
        }
        badge!!.performClick()
        // Read from main, not the host, because the badge click launches the list from
        // MainActivity.
        val list = started<RatingListActivity>(main)
        // The header shows a dash until the aggregate has loaded.
        waitFor("aggregate header") { list.findViewById<TextView>(R.id.tvRatingScore).text != "—" }
        assertTrue(screen(list), screen(list).contains("人老师评分"))
    }

    @Test
    fun postSheetRefusesNoStarsAndShowsTheStandInsError() {
        RatingListActivity.start(host, "teacher", "钱老师")
        // Typed as AppCompatActivity, which any AppCompatActivity subclass that was launched
        // satisfies.
        val a = started<AppCompatActivity>()
        waitFor("header") { a.findViewById<TextView>(R.id.tvRatingScore).text != "—" }
        a.findViewById<View>(R.id.btnWrite).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // This sheet's tag differs from the course screen's ReviewPostSheet.
        val sheet = a.supportFragmentManager.findFragmentByTag("rating_post")!!.requireView()
        val submit = sheet.findViewById<TextView>(R.id.btnRatingSubmit)
        // With no stars set, submit only shows a toast, and the button stays enabled.
        submit.performClick()
        assertEquals("先点一下星星打个分", ShadowToast.getTextOfLatestToast())
        assertTrue(submit.isEnabled)

        sheet.findViewById<RatingBar>(R.id.ratingInput).rating = 3f
        // 501 characters is one more than the 500 in the expected message, so the request is sent
        // and the refusal comes back from StubServer.
        sheet.findViewById<EditText>(R.id.etContent).setText("很".repeat(501))
        submit.performClick()
        // The button switching to the retry label marks the failed submission.
        waitFor("error shown") { submit.text == "重试提交" }
        assertEquals("内容太长了（500 字以内）", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun normKeyFoldsNamesAndFailedFetchesWaitForTheTtl() {
        // Outer spaces are trimmed, inner runs collapse to one, both asterisk widths are dropped
        // and full-width brackets become ASCII: '大学英语（三）  *A＊' becomes '大学英语(三) A'.
        assertEquals("大学英语(三) A", RatingRepository.normKey("  大学英语（三）  *A＊ "))
        // The later prefetch passes a leading space, which normKey folds to this same key.
        val key = RatingRepository.normKey("编译原理")
        // Without a binding, the first prefetch fails.
        ControlAuthStore.clear(app)
        RatingRepository.prefetchCourses(app, listOf("编译原理"))
        // These fetches run in the background and aren't polled, so fixed sleeps give them time to
        // finish.
        Thread.sleep(300)
        ConfigRepository.bindAndRefresh(app, sid)
        RatingRepository.prefetchCourses(app, listOf(" 编译原理"))
        Thread.sleep(500)
        // Although the device was rebound, the second prefetch left no aggregate for the key that
        // failed before.
        assertFalse(RatingRepository.courseAggs.value.containsKey(key))
        // refreshOne is not held back by that earlier failure and fills the aggregate.
        RatingRepository.refreshOne(app, "course", "编译原理")
        waitFor("refreshed aggregate") { RatingRepository.courseAggs.value.containsKey(key) }
        // no reviews yet: the teacher's baseline (王老师, 27 votes) stands for the course
        assertEquals(27, RatingRepository.courseAggs.value[key]!!.count)
    }
}
