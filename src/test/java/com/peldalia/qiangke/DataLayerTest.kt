/*
 * Runs login, course list, detail, timetable, student info, select and quit through
 * LoginRepository, CourseApiRepository and CourseRepository against the pages StubServer serves,
 * with JwcStub holding the course data. Callback calls store their first answer in an
 * AtomicReference. The test thread then turns the paused Robolectric main looper in until() until
 * that answer appears, since callbacks posted to the main thread would otherwise never run.
 * Suspend calls go through await(), which runs them on a worker thread while the looper turns.
 * setUp clears cookies, so every test that needs the course system calls login() first.
 */
package com.peldalia.qiangke

import android.os.Looper
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.CourseDetail
import com.peldalia.qiangke.data.model.GrabFailureType
import com.peldalia.qiangke.data.model.MyCourse
import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.data.model.mergeWith
import com.peldalia.qiangke.data.repository.CourseApiRepository
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.network.NetworkManager
import com.peldalia.qiangke.respository.LoginRepository
import com.peldalia.qiangke.util.CourseCategoryNormalizer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.JwcStub
import stubs.StubServer

/** The course data layer against the school's stand-ins: login, course list, detail, timetable, student info, select and quit. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    /**
     * The same id is the login user and CourseRepository.currentStudentId, so state the repository
     * keeps per student matches the logged-in account.
     */
    private val id = "20231010101"

    @Before
    fun setUp() {
        // The server must be running before it can be reset. The reset undoes seat and selection
        // changes left by earlier tests, since the select and quit tests both change remaining
        // seats.
        StubServer.ensureStarted(); StubServer.reset()
        // No test inherits a session from another; each logs in again.
        NetworkManager.clearCookies()
        // Open states remembered by CourseRepository would otherwise carry over from one test to
        // the next.
        CourseRepository.clearOpenStates()
        CourseRepository.currentStudentId = id
    }

    /** Runs the main looper (and its clock, for posted delays) until [cond] holds. */
    private fun until(what: String, cond: () -> Boolean) {
        // A 30 s wall-clock deadline makes a condition that never holds fail the test instead of
        // hanging it.
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // idleFor moves the looper's clock on by 50 ms and runs whatever is due, so delayed
            // posts fire. The short sleep gives worker threads real time to make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** A suspend call of the repository, run off the main thread while the main looper turns. */
    private fun <T> await(what: String, block: suspend () -> T): T {
        // Result carries either the value or the exception, and null means the worker is not done.
        // getOrThrow rethrows a worker failure on the test thread instead of losing it.
        val out = AtomicReference<Result<T>>()
        // runBlocking runs on a separate thread so the main looper stays free to be turned by
        // until().
        thread { out.set(runCatching { runBlocking { block() } }) }
        until(what) { out.get() != null }
        return out.get().getOrThrow()
    }

    /**
     * Each outcome becomes one string with an ok/failed/network/captcha prefix, so a test can
     * assert on a single value. The defaults are the passwords the server accepts.
     */
    private fun login(password: String = "Campus@2024", vpn: String = "Vpn@2024", captcha: String = ""): String {
        val result = AtomicReference<String>()
        LoginRepository().loginToSchool(id, password, vpn, object : LoginRepository.LoginCallback {
            override fun onLoginSuccess(redirectUrl: String) = result.set("ok $redirectUrl")
            override fun onLoginFailed(reason: String) = result.set("failed $reason")
            override fun onNetworkError(error: String) = result.set("network $error")
            // Only the first four bytes are kept, masked with 0xff so signed bytes print as
            // 0..255; for example, byte -119 becomes 137.
            override fun onCaptchaRequired(captchaBytes: ByteArray) =
                result.set("captcha " + captchaBytes.take(4).map { it.toInt() and 0xff })
        }, captcha)
        until("login result") { result.get() != null }
        return result.get()
    }

    /**
     * An error becomes an empty list, so a failure shows up as a size or single() assertion rather
     * than a hang.
     */
    private fun courses(): List<Course> {
        val got = AtomicReference<List<Course>>()
        CourseApiRepository.loadAvailableCourses(callback = object : CourseApiRepository.CourseListCallback {
            override fun onCoursesLoaded(courses: List<Course>) = got.set(courses)
            override fun onError(message: String) = got.set(emptyList())
        })
        until("course list") { got.get() != null }
        return got.get()
    }

    private fun timetable(): List<MyCourse> {
        val got = AtomicReference<List<MyCourse>>()
        CourseApiRepository.loadMyTimetable(object : CourseApiRepository.MyTimetableCallback {
            override fun onLoaded(courses: List<MyCourse>) = got.set(courses)
            // error() throws from the callback instead of recording a value, so a timetable
            // failure cannot pass as an empty list.
            override fun onError(message: String) = error("timetable: $message")
        })
        until("my timetable") { got.get() != null }
        return got.get()
    }

    /**
     * Success carries an "ok " prefix while a failure is the bare reason, so refusal tests can
     * compare the reason text directly.
     */
    private fun select(course: Course): String {
        val got = AtomicReference<String>()
        CourseApiRepository.selectCourse(course, object : CourseApiRepository.SelectCallback {
            override fun onSuccess(courseId: String, message: String) = got.set("ok $message")
            override fun onFailed(courseId: String, reason: String) = got.set(reason)
        })
        until("select result") { got.get() != null }
        return got.get()
    }

    @Test
    fun loginThroughVpnAndCasReachesTheCourseSystem() {
        val r = login()
        // Checks both where the redirect leads and that NetworkManager reports the VPN as active
        // and authenticated.
        assertTrue(r, r.startsWith("ok http://jwcxk2-aufe-edu-cn.vpn2.aufe.edu.cn:8118/"))
        assertTrue(NetworkManager.isVPN2Active && NetworkManager.isVPN2Authenticated)
    }

    @Test
    fun wrongPasswordsAndThePictureCodeGiveTheirMessages() {
        assertEquals("failed 用户名或密码错误，请检查后重试", login(password = "Campus@2025"))
        val vpnRefused = login(vpn = "Vpn@2025")
        assertTrue(vpnRefused, vpnRefused.startsWith("failed VPN 密码验证失败"))
        // Empty VPN password: the CAS password is tried on the VPN (refused there too).
        assertTrue(login(vpn = "").startsWith("failed VPN 密码验证失败"))
        // The result is ignored; only this attempt's effect on the later logins matters.
        login(vpn = "Vpn@2026")
        // From then on the VPN asks for the picture code: the app fetches it (a PNG) ...
        assertEquals("captcha [137, 80, 78, 71]", login())
        // ... and a wrong code is refused.
        assertEquals("failed 验证码错误，请重新输入", login(captcha = "0000"))
    }

    @Test
    fun courseListHasSeatsTeachersAndTimes() {
        login()
        val list = courses()
        // jwc_CS205_01 has exactly one seat left, the seat the select test takes.
        assertEquals(14, list.size)
        val ai = list.single { it.id == "jwc_CS205_01" }
        assertEquals("人工智能导论", ai.name); assertEquals("吴老师", ai.teacher)
        assertEquals(CourseCategoryNormalizer.PERSONAL, ai.category)
        assertEquals(1, ai.availableSeats); assertFalse(ai.isKnownFull)
        assertTrue(ai.schedule, ai.schedule.startsWith("星期四 5-6节"))
        // CS204's class counts as known full, unlike CS205's class with its single seat.
        assertTrue(list.single { it.id == "jwc_CS204_01" }.isKnownFull)
    }

    @Test
    fun courseDetailHasEveryMeetingAndTheSeats() {
        login()
        val got = AtomicReference<CourseDetail>()
        // The course is looked up by code plus class number, here class 02 of CS202.
        CourseApiRepository.loadCourseDetail("CS202", "02", object : CourseApiRepository.CourseDetailCallback {
            override fun onDetailLoaded(detail: CourseDetail) = got.set(detail)
            override fun onError(message: String) = error(message)
        })
        until("detail") { got.get() != null }
        val d = got.get()
        assertEquals("计算机网络", d.courseName); assertEquals("王老师", d.teacher)
        assertEquals(listOf("星期二", "星期四"), d.scheduleList.map { it.dayOfWeek })
        // The two meetings are joined with a newline in the same order as scheduleList. There are
        // 55 seats and 47 enrolled, so 8 remain, which the quit test relies on.
        assertEquals("星期二 3-4节（1-16周）\n星期四 1-2节（1-8周）", d.rawSchedule)
        assertEquals("博学楼 B305", d.rawLocation)
        assertEquals(55, d.capacity); assertEquals(47, d.enrolled)
    }

    @Test
    fun myTimetableListsTheSelectedClassesWithTheirSlots() {
        login()
        val mine = timetable()
        assertEquals(listOf("操作系统", "计算机网络", "大学体育（三）"), mine.map { it.name })
        // Index 1 relies on the timetable keeping the order asserted just above.
        val net = mine[1]
        assertEquals("02", net.seq); assertEquals(3f, net.credits)
        // Each slot is a weekday number paired with its start period. Tuesday is 2 with period 3,
        // and Thursday is 4 with period 1, matching the detail test's meetings.
        assertEquals(listOf(2 to 3, 4 to 1), net.slots.map { it.day to it.startPeriod })
        assertEquals((1..8).toSet(), net.slots[1].weeks)
        assertEquals("龙湖校区 博学楼 B305", net.location)
    }

    @Test
    fun studentInfoBringsProfileCreditsAndAcademicRecord() {
        login()
        // the academic record answers after the required credits, which differ from the (empty) cache
        CourseApiRepository.cachedRequired = null; JwcStub.academicInfoDelayMs = 1_500
        // onInfoLoaded can fire more than once, so every delivery is kept in arrival order.
        val infos = CopyOnWriteArrayList<StudentInfo>()
        CourseApiRepository.loadStudentInfo(id, object : CourseApiRepository.StudentInfoCallback {
            override fun onInfoLoaded(info: StudentInfo) { infos += info }
            override fun onError(message: String) = error(message)
        })
        // Waits until one delivery carries 160 required credits and one carries academic info,
        // whether or not these are the same delivery.
        until("required credits and academic info") {
            infos.any { it.requiredCredits == 160.0 } && infos.any { it.hasAcademicInfo }
        }
        val first = infos.first()
        assertEquals("张三", first.name); assertEquals("计算机学院", first.college)
        assertEquals("计算机科学与技术", first.major)
        assertEquals(17.0, first.completedCredits, 0.0); assertEquals(160.0, first.targetCredits, 0.0)
        assertEquals("2023级计算机科学与技术本科培养方案", first.planName)
        // Per-category done credits 9 + 8 + 0 + 0 add up to the 17 completed credits asserted
        // above.
        assertEquals(listOf(9.0, 8.0, 0.0, 0.0), first.categoryCredits.map { it.done })
        assertTrue(first.planCourses.single { it.code == "EN102" }.passed)
        val academic = infos.first { it.hasAcademicInfo }
        assertEquals(3.42, academic.gpa, 0.0); assertEquals(3, academic.pendingCourses)
        // Folding the deliveries in order with mergeWith must keep the required credits and the
        // GPA, even though they may arrive in different deliveries.
        val merged = infos.fold(StudentInfo()) { shown, newer -> shown.mergeWith(newer) }
        assertEquals(160.0, merged.requiredCredits, 0.0); assertEquals(3.42, merged.gpa, 0.0)
    }

    @Test
    fun selectTakesTheLastSeatAndShowsInMyTimetable() {
        login()
        val ai = courses().single { it.id == "jwc_CS205_01" }
        // Takes the snapshot of selected classes from before submission, which result checking
        // compares against. With no snapshot, the verifier in GrabRulesTest reports failure.
        assertTrue(await("baseline") { CourseRepository.snapshotSelectedBaseline() })
        val r = await("select") { CourseRepository.submitWithRetry(ai) }
        assertTrue(r.message, r.success)
        // One seat before, none after, checked on the server side.
        assertEquals(0, JwcStub.section("CS205", "01")!!.remaining)
        assertTrue(timetable().any { it.code == "CS205" && it.seq == "01" })
        // Once zero seats remain, the list reports the class as full.
        assertTrue(courses().single { it.id == "jwc_CS205_01" }.isKnownFull)
    }

    @Test
    fun quitGivesTheSeatBack() {
        login()
        val net = timetable().single { it.code == "CS202" }
        // A null from dropCourse means the drop succeeded.
        assertNull(await("drop") { CourseRepository.dropCourse(net) })
        // 55 − 47 leaves 8 seats before the drop; the returned seat makes 9.
        assertEquals(9, JwcStub.section("CS202", "02")!!.remaining)
        assertFalse(timetable().any { it.code == "CS202" })
    }

    @Test
    fun refusalsCarryTheCourseSystemsReasons() {
        login()
        val list = courses()
        // A full class: the selection pool shows no seat left, so nothing is submitted.
        assertEquals("教务选课池显示该教学班余量为 0，未提交选课", select(list.single { it.id == "jwc_CS206_01" }))
        // A course already chosen in another class, and a clash with my timetable: the system's words.
        assertEquals("你已经选择了课程【操作系统】，不能重复选课", select(list.single { it.id == "jwc_CS201_02" }))
        // Goes through submitWithRetry instead of select() to see the failure kind and the attempt
        // count. A BUSINESS refusal ends after one attempt.
        val clash = await("clash") { CourseRepository.submitWithRetry(list.single { it.id == "jwc_IN102_01" }) }
        assertEquals("所选课程【专业实训（一）】与已选课程【操作系统】上课时间冲突", clash.message)
        assertEquals(GrabFailureType.BUSINESS, clash.failureType); assertEquals(1, clash.attempts)
        // The refusal is also checked against the server's enrolled count, not only the message.
        assertEquals(12, JwcStub.section("IN102", "01")!!.enrolled)
        // Quitting a class one does not hold.
        val quit = AtomicReference<String>()
        // quitCourse takes the course id plus the code and class number separately, and reports
        // through the same SelectCallback as selection.
        CourseApiRepository.quitCourse("jwc_GE101_01", "GE101", "01", object : CourseApiRepository.SelectCallback {
            override fun onSuccess(courseId: String, message: String) = quit.set(message)
            override fun onFailed(courseId: String, reason: String) = quit.set(reason)
        })
        until("quit result") { quit.get() != null }
        assertEquals("你没有选择该课程，不能退课", quit.get())
    }
}
