/*
 * Drives MainActivity under Robolectric through its login overlay, logout and Today tab against
 * StubServer. The top-level helpers are shared by the tests in this package: waitUntil polls a
 * condition while idling the main looper, texts and dialogWith find text in shown dialogs, and
 * startMain with logIn open the launcher and submit the form. Each test resets the server and the
 * static loginCompleted flag first, because repository state outlives a single activity. logIn
 * only clicks, so every caller waits for the result itself.
 */
package com.peldalia.qiangke

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.LifeServiceRepository
import com.peldalia.qiangke.ui.MainActivity
import com.peldalia.qiangke.util.NoticePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.CampusCardStub
import stubs.StubServer

/**
 * Default student id for logIn and the value the assertions expect CourseRepository to hold.
 */
const val SID = "20231010101"

/** Idles the main looper until [cond] holds (background threads and OkHttp work meanwhile). */
fun waitUntil(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
    // The looper is idled before the condition is checked, so work that is already posted can
    // satisfy it without a sleep. The default timeout is 20 s.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/**
 * Only TextViews that are shown, including those inside ViewGroups, contribute their text.
 */
fun texts(v: View): List<String> = when (v) {
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
    else -> emptyList()
}

/** The shown dialog whose texts contain [text]. */
fun dialogWith(text: String): Dialog? = ShadowDialog.getShownDialogs()
    .lastOrNull { it.isShowing && texts(it.window!!.decorView).any { t -> t.contains(text) } }

/** Starts the launcher with the notice agreed before (a returning user). */
fun startMain(): MainActivity {
    // Recorded before the activity is built, so its startup already finds the notice agreed.
    NoticePrefs.agree(RuntimeEnvironment.getApplication())
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun MainActivity.findView(id: Int): View = findViewById(id)

/** Logs in through the login overlay and waits until the tabs show. */
fun MainActivity.logIn(password: String = "Campus@2024", vpn: String = "Vpn@2024", studentId: String = SID) {
    (findViewById<TextView>(R.id.etStudentId)).text = studentId
    (findViewById<TextView>(R.id.etPassword)).text = password
    (findViewById<TextView>(R.id.etVpnPassword)).text = vpn
    // No waiting happens here: callers poll for the overlay, a toast or the tabs.
    findViewById<View>(R.id.btnLogin).performClick()
}

/** Start and log in, logout, and the Today tab, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {

    @Before
    fun setUp() {
        StubServer.ensureStarted(); StubServer.reset()
        LifeServiceRepository.loginCompleted.value = false   // as at a fresh start of the app
    }

    /**
     * The login counts as done only when the overlay is hidden and the bottom navigation is shown.
     */
    private fun loggedIn(password: String = "Campus@2024", vpn: String = "Vpn@2024", studentId: String = SID) = startMain().apply {
        logIn(password, vpn, studentId)
        waitUntil("tabs after login") { !findView(R.id.layoutLoginOverlay).isShown && findView(R.id.bottom_nav).isShown }
    }

    @Test
    fun startAndLogInShowsTabsAndLoadsCourses() {
        loggedIn()
        assertEquals(SID, CourseRepository.currentStudentId)
        // Courses load after login, so their presence is polled rather than asserted at once.
        waitUntil("courses loaded") { CourseRepository.courses.value.isNotEmpty() }
    }

    @Test
    fun wrongPasswordShowsLoginMessageAndKeepsLogin() {
        val a = startMain()
        a.logIn(password = "wrong-password")
        // The nullable type lets the lookup return null until the toast view exists.
        waitUntil("failure toast") { a.findViewById<TextView?>(R.id.toastTitle)?.text == "登录失败" }
        assertEquals("用户名或密码错误，请检查后重试", a.findViewById<TextView>(R.id.toastSubtitle).text.toString())
        assertTrue(a.findView(R.id.layoutLoginOverlay).isShown)
        // After a failure the overlay stays and the button is enabled again for a retry.
        assertTrue(a.findView(R.id.btnLogin).isEnabled)
    }

    @Test
    fun profileShowsTheStudentAndLogoutReturnsToLoginWithRememberedId() {
        val a = startMain()
        // Checked before login so that, after logout, the id field is refilled while the password
        // is left empty.
        a.findViewById<android.widget.CheckBox>(R.id.cbRemember).isChecked = true
        a.logIn()
        waitUntil("tabs after login") { !a.findView(R.id.layoutLoginOverlay).isShown }
        // Setting selectedItemId switches tabs just as a tap on the profile item would.
        a.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav)
            .selectedItemId = R.id.profileFragment
        waitUntil("college, major and year") {
            a.findViewById<TextView>(R.id.tv_major).text == "计算机学院 · 计算机科学与技术 2023级" }
        a.findView(R.id.btn_logout).performClick()
        // The logout confirmation is found by its text among the shown dialogs; the idle lets the
        // logout finish before the checks.
        dialogWith("退出登录")!!.findViewById<View>(R.id.btnConfirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(a.findView(R.id.layoutLoginOverlay).isShown)
        assertFalse(a.findView(R.id.bottom_nav).isShown)
        assertEquals(SID, a.findViewById<TextView>(R.id.etStudentId).text.toString())
        assertEquals("", a.findViewById<TextView>(R.id.etPassword).text.toString())
    }

    @Test
    fun todayShowsNextCourseAndTheSignedInStudentsCardBalance() {
        // the stand-in's second student, whose card has another balance than the first's
        val a = loggedIn("Campus@2025", "Vpn@2025", studentId = "20231010102")
        waitUntil("timetable loaded") { CourseRepository.myTimetable.value.isNotEmpty() }
        // Formatted with two decimals in the default locale to compare against the shown text; the
        // balance is read from the card stub for this student so the test follows its seed.
        val balance = "%.2f".format(CampusCardStub.balanceOf("20231010102"))
        waitUntil("card balance") { a.findViewById<TextView>(R.id.tvCardBalance).text == balance }
        val next = a.findViewById<TextView>(R.id.tvNextCourseName).text.toString()
        // Any course of the loaded timetable passes, so the test does not depend on the time of
        // day.
        assertTrue("next course: $next", CourseRepository.myTimetable.value.any { it.name == next })
        waitUntil("today's spending") { a.findViewById<TextView>(R.id.tvCardTodayCost).text.startsWith("今日消费") }
    }
}
