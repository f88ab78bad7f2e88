/*
 * Exercises the course-grab flows under Robolectric against a local stub server: grabbing at once
 * through the view model, arming a timed plan and firing its alarm into the runner service,
 * reordering and disarming plan rows, dropping a course from the dispatch console's timetable, and
 * the activation page's unpaid and refused paths. setUp resets the stub, sets the repository's
 * current student and saves a login before each test, so every test starts from the same enrolment
 * counts and account. Work that runs off the main thread is awaited with idleUntil, which keeps
 * advancing the main looper while it polls. The other helpers collect or find visible text, read
 * the started-service queue and confirm the newest alert dialog.
 */
package com.peldalia.qiangke

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.peldalia.qiangke.data.model.GrabPlanItem
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.GrabPlanExecutor
import com.peldalia.qiangke.grab.GrabRunnerService
import com.peldalia.qiangke.grab.GuardService
import com.peldalia.qiangke.ui.MainActivity
import com.peldalia.qiangke.ui.MainViewModel
import com.peldalia.qiangke.ui.admin.AdminConsoleActivity
import com.peldalia.qiangke.ui.grab.ActivationActivity
import com.peldalia.qiangke.ui.grab.GrabPlanActivity
import com.peldalia.qiangke.util.GrabPlanStore
import com.peldalia.qiangke.util.LoginPrefs
import com.peldalia.qiangke.util.UnlockAccess
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.JwcStub
import stubs.StubServer

/**
 * The grab jobs against the stand-ins, each started behind the licence gate (the screen or
 * executor the gate opens): grab now, the timed plan (arm, fire, disarm), the dispatch console's
 * drop, and the activation page answering unpaid.
 */
@RunWith(RobolectricTestRunner::class)
class GrabTest {

    /**
     * The one student id for the whole class: the repository's current student, the key for every
     * plan and unlock store, and the key JwcStub records selections under.
     */
    private val sid = "20231010101"
    /**
     * A getter rather than a stored value, so each read returns the application Robolectric built
     * for the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val am get() = app.getSystemService(AlarmManager::class.java)

    @Before
    fun setUp() {
        // The stub is started at most once but reset before every test, so the enrolment counts
        // asserted below always start from the same state and never carry over from an earlier
        // test.
        StubServer.ensureStarted(); StubServer.reset()
        // Set before any repository or store call, so requests and per-student stores all key by
        // sid.
        CourseRepository.currentStudentId = sid
        // Saves the account with the last flag true, so the sign-in in signIn reads these
        // credentials back through LoginPrefs.load.
        LoginPrefs.save(app, sid, "Campus@2024", "Vpn@2024", true)
        // Without this grant, notifications posted by the runs would be refused, and the
        // armed-plan test waits on one.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Polls done until it holds; each round sleeps 20 ms of real time so worker threads can
     * progress, then moves the main looper's clock 50 ms.
     */
    private fun idleUntil(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // The deadline is checked only while done is still false, so a condition that is
            // already met passes even after the time has run out; the message names what was
            // awaited.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // The main looper's clock only moves when told to: delayed posts (result re-checks,
            // coroutine delays on Main) need it advanced.
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Signs in with the saved account (as the executor does) on a worker thread. */
    private fun signIn() {
        // ok stays null until the worker thread sets it, which is how idleUntil knows the call has
        // finished.
        var ok: Boolean? = null
        // runBlocking runs on its own thread, so the test thread stays free to pump the main
        // looper while the sign-in is in flight.
        thread { ok = runBlocking { CourseRepository.ensureSessionOk(LoginPrefs.load(app)) } }
        idleUntil("sign-in") { ok != null }
        // Compares against true, so both a false answer and a missing one fail.
        assertEquals(true, ok)
    }

    /**
     * Depth-first list of the texts of shown TextViews; isShown also checks ancestors, so text
     * inside a hidden parent is left out.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
        else -> emptyList()
    }

    /**
     * Returns the first shown TextView, depth-first, whose whole text equals text exactly, or null
     * when none matches.
     */
    private fun find(root: View, text: String): View? =
        if (root is TextView && root.isShown && root.text.toString() == text) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    /** The next start of the runner service among the services started so far. */
    private fun runnerStart(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == GrabRunnerService::class.java.name }

    /**
     * Casts the newest dialog to AlertDialog (any other dialog type throws), presses its positive
     * button, then idles so the work that click posts has run before the caller checks anything.
     */
    private fun confirmLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Grab now: sign in, load the course list, select CS203, then start the grab through
     * MainViewModel.
     */
    @Test
    fun grabNowTakesTheSeatAndMarksSuccess() {
        // Sign in before loading courses.
        signIn()
        CourseRepository.loadCoursesFromServer()
        // The course list fills asynchronously, so wait until CS203 shows up before looking it up.
        idleUntil("course list") { CourseRepository.courses.value.any { it.courseCode == "CS203" } }
        val course = CourseRepository.courses.value.first { it.courseCode == "CS203" }
        // Marks the course as selected; startGrab then runs with this selection.
        CourseRepository.toggleSelect(course.id)

        MainViewModel().startGrab()
        // Waits first for the per-course status and then for the executor to reach DONE, so the
        // service start and the stats are final before the asserts.
        idleUntil("grab result") { CourseRepository.grabStatusMap.value[course.id] == GrabStatus.SUCCESS }
        idleUntil("run end") { GrabPlanExecutor.state.value.phase == GrabPlanExecutor.Phase.DONE }

        // runnerStart drains the started-services queue until it meets the runner, so it answers
        // only once per start.
        assertTrue("the runner service shows the run", runnerStart() != null)
        assertTrue("CS203@01" in JwcStub.selectedOf(sid))
        // This count is the section's enrolment in the reset stub after this one grab.
        assertEquals(46, JwcStub.section("CS203", "01")!!.enrolled)
        // One course was selected, so exactly one success is expected.
        assertEquals(1, CourseRepository.grabStats.value.success)
    }

    /**
     * Timed plan: store one item and a grab time, arm it from GrabPlanActivity, then let the alarm
     * carry out the run.
     */
    @Test
    fun armingSetsTheAlarmAndItsFiringRunsThePlan() {
        signIn()
        // The course id carries the code and section that the stub later records as EN102@03.
        GrabPlanStore.saveItems(app, sid, listOf(GrabPlanItem("jwc_EN102_03", "EN102", "大学英语（二）", "褚老师")))
        // One hour ahead, so the alarm time lies in the future when the plan is armed.
        val at = System.currentTimeMillis() + 3_600_000L
        GrabPlanStore.setGrabAt(app, sid, at)
        val a = Robolectric.buildActivity(GrabPlanActivity::class.java).setup().get()
        // The arm button opens a confirm dialog; idling shows it and confirmLatestDialog accepts
        // it.
        a.findViewById<View>(R.id.btn_arm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        confirmLatestDialog()

        // The alarm clock has to fire at exactly the stored grab time, with no rounding.
        assertEquals(at, am.nextAlarmClock.triggerTime)
        assertTrue(GrabPlanStore.armed(app, sid))
        // The status line reports the plan as armed.
        assertTrue(a.findViewById<TextView>(R.id.tv_arm_status).text.startsWith("已布阵"))

        // The alarm goes off: the receiver starts the runner service, which runs the plan.
        val alarm = shadowOf(am).scheduledAlarms.first { it.alarmClockInfo != null }
        // fireAlarm delivers the alarm's pending intent; the idle runs the receiver, which queues
        // the runner start.
        shadowOf(am).fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver is expected to start the runner service; if it did not, the test fails
        // here.
        val started = runnerStart() ?: error("the alarm did not start the runner")
        // Robolectric does not run a started service by itself, so the service is built from the
        // captured intent and its start command is called by hand.
        Robolectric.buildService(GrabRunnerService::class.java, started).create().startCommand(0, 1)
        idleUntil("timed run") { GrabPlanExecutor.state.value.phase == GrabPlanExecutor.Phase.DONE }

        assertTrue("EN102@03" in JwcStub.selectedOf(sid))
        // The section's enrolment after this seat is taken, counted from the reset stub.
        assertEquals(21, JwcStub.section("EN102", "03")!!.enrolled)
        assertEquals(GrabStatus.SUCCESS, CourseRepository.grabStatusMap.value["jwc_EN102_03"])
        // Firing clears the armed flag and records when it fired.
        assertFalse(GrabPlanStore.armed(app, sid))
        assertTrue(GrabPlanStore.lastFireMs(app, sid) > 0)
        val nm = app.getSystemService(NotificationManager::class.java)
        // The result notification is posted asynchronously; its title is read from the standard
        // title extra.
        idleUntil("result notification") { shadowOf(nm).allNotifications.any { it.extras.getString("android.title") == "抢课结束" } }
    }

    /**
     * Needs no sign-in: the plan is armed straight through the executor, and the actions tested
     * here only change local state.
     */
    @Test
    fun planRowsMoveAndDisarmCancelsTheAlarm() {
        GrabPlanStore.saveItems(app, sid, listOf(GrabPlanItem("jwc_GE101_01", "GE101", "中国传统文化"),
            GrabPlanItem("jwc_EN102_03", "EN102", "大学英语（二）"), GrabPlanItem("jwc_CS203_01", "CS203", "软件工程")))
        val at = System.currentTimeMillis() + 3_600_000L
        // arm returns true when the alarm was set.
        assertTrue(GrabPlanExecutor.arm(app, at))
        val a = Robolectric.buildActivity(GrabPlanActivity::class.java).setup().get()
        // The cancel button is visible only while the plan is armed.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_cancel_arm).visibility)

        // 上移 on the second row: the rows show their new order and ends
        val rv = a.findViewById<RecyclerView>(R.id.rv_plan)
        // The !! fails if the row at position i has not been laid out.
        fun row(i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView
        // Pressing up on the second row swaps it with the first.
        row(1).findViewById<View>(R.id.btn_plan_up).performClick()
        // Advances the main looper one second, so delayed work from the click has run before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The stored order follows the swap: EN102, GE101, CS203.
        assertEquals(listOf("jwc_EN102_03", "jwc_GE101_01", "jwc_CS203_01"), GrabPlanStore.items(app, sid).map { it.courseId })
        // The order labels are renumbered from #1 to match the new positions.
        assertEquals(listOf("#1 大学英语（二）", "#2 中国传统文化", "#3 软件工程"), (0..2).map {
            row(it).findViewById<TextView>(R.id.tv_plan_order).text.toString() + " " + row(it).findViewById<TextView>(R.id.tv_plan_name).text })
        // Only the top row has its up button disabled.
        assertEquals(listOf(false, true, true), (0..2).map { row(it).findViewById<View>(R.id.btn_plan_up).isEnabled })

        // Drains the stopped-service queue, so the next read sees only the stops the cancel
        // causes.
        generateSequence { shadowOf(app).nextStoppedService }.count()
        a.findViewById<View>(R.id.btn_cancel_arm).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Disarming removes the alarm clock.
        assertNull(am.nextAlarmClock)
        // The first service stopped after the cancel must be the guard.
        assertEquals("the keep-alive guard stops", GuardService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        // Looks for any alarm whose pending intent action contains GRAB_; alarms with no operation
        // do not count.
        assertTrue("no grab or precheck alarm is left", shadowOf(am).scheduledAlarms.none {
            it.operation?.let { op -> shadowOf(op).savedIntent.action.orEmpty().contains("GRAB_") } == true })
        assertFalse(GrabPlanStore.armed(app, sid))
        // The status text and the cancel button both go back to the unarmed state.
        assertEquals("未布阵", a.findViewById<TextView>(R.id.tv_arm_status).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_cancel_arm).visibility)
    }

    /**
     * Drop: find CS202-02 in the console timetable grid, open its slot sheet and confirm 退课.
     */
    @Test
    fun dispatchConsoleDropGivesTheSeatBack() {
        signIn()
        // Loads the student's own timetable, so the console has CS202 to show.
        CourseRepository.loadMyTimetable()
        idleUntil("my timetable") { CourseRepository.myTimetable.value.any { it.code == "CS202" } }
        // Read before the drop, so the check afterwards is relative rather than a fixed count.
        val before = JwcStub.section("CS202", "02")!!.enrolled
        val a = Robolectric.buildActivity(AdminConsoleActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val grid = a.findViewById<ViewGroup>(R.id.grid_admin_timetable)
        // 计算机网络 (CS202-02) sits on Tuesday periods 3-4: row 2, column 2.
        val cell = (grid.getChildAt(2) as ViewGroup).getChildAt(2)
        // Checks that the cell really holds the course before clicking it.
        assertTrue(texts(cell).any { it.startsWith("计算机网络") })
        cell.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The slot sheet is a fragment tagged admin_slot; requireView fails if it has no view.
        val sheet = a.supportFragmentManager.findFragmentByTag("admin_slot")!!.requireView()
        (find(sheet, "退课") ?: error("no drop button in:\n${texts(sheet)}")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The drop asks for confirmation first.
        confirmLatestDialog()
        // Waits until the stub no longer lists the section among the student's selections.
        idleUntil("drop") { "CS202@02" !in JwcStub.selectedOf(sid) }

        // The drop gives back exactly one seat.
        assertEquals(before - 1, JwcStub.section("CS202", "02")!!.enrolled)
        // The app's own timetable is refreshed after the drop, so CS202 drops out of it.
        idleUntil("timetable refresh") { CourseRepository.myTimetable.value.none { it.code == "CS202" } }
    }

    /**
     * Runs while locked and with no sign-in: buy, wait for payment, give up, then try a code the
     * stub refuses.
     */
    @Test
    fun activationShowsUnpaidAndARefusedRedeem() {
        val a: Activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        // The price comes from a preview request, so wait until it is shown.
        idleUntil("price preview") { a.findViewById<TextView>(R.id.tv_price_big).text.toString() == "¥9.90" }
        assertEquals("未启用", a.findViewById<TextView>(R.id.tv_activation_chip).text.toString())

        a.findViewById<View>(R.id.btn_buy).performClick()
        // Pressing buy creates an order; its payment section appears once the answer arrives.
        idleUntil("order") { a.findViewById<View>(R.id.pay_section).isShown }
        assertTrue(a.findViewById<TextView>(R.id.tv_pay_order_no).text.startsWith("订单 "))
        a.findViewById<View>(R.id.btn_paid_done).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Waits 1.5 s of real time for the payment check, then idles so its posted result is
        // shown.
        Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idle()
        // The stand-in never reports the order paid: still waiting, no success overlay, still locked.
        assertTrue(a.findViewById<View>(R.id.view_pay_waiting).isShown)
        assertFalse(a.findViewById<View>(R.id.view_pay_success).isShown)
        // Leaves the payment flow through its back and cancel buttons before the redeem part.
        a.findViewById<View>(R.id.btn_help_back).performClick()
        a.findViewById<View>(R.id.btn_pay_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        a.findViewById<View>(R.id.btn_redeem_toggle).performClick()
        // The stub refuses this code.
        a.findViewById<TextView>(R.id.et_code).text = "20991231-ABCDEF12"
        a.findViewById<View>(R.id.btn_activate).performClick()
        val til = a.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.til_code)
        // The refusal comes back asynchronously as the input layout's error.
        idleUntil("redeem answer") { til.error != null }
        assertEquals("授权码无效", til.error.toString())
        // A refused code leaves the student locked, and the chip still reads 未启用.
        assertFalse(UnlockAccess.isUnlocked(app, sid))
        assertEquals("未启用", a.findViewById<TextView>(R.id.tv_activation_chip).text.toString())
    }

    /**
     * While locked, the grab zone shows the lock card, disables its entries, and its unlock button
     * leads to ActivationActivity.
     */
    @Test
    fun grabZoneShowsTheLockCardAndLeadsToActivationWhileLocked() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Navigates straight to the grab zone; the idle attaches its fragment, which then becomes
        // the host's primary navigation fragment.
        host.navController.navigate(R.id.grabZoneFragment)
        shadowOf(Looper.getMainLooper()).idle()
        val v = host.childFragmentManager.primaryNavigationFragment!!.requireView()

        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.grabLockCard).visibility)
        assertEquals(View.GONE, v.findViewById<View>(R.id.grabHeroCard).visibility)
        assertEquals("去开通", v.findViewById<TextView>(R.id.svcGrabChipPage).text.toString())
        // All five zone entries are disabled while the student is locked.
        listOf(R.id.zoneCourses, R.id.zoneCart, R.id.zoneProgress, R.id.zoneGrabPlan, R.id.zoneAdminConsole)
            .forEach { assertFalse(v.findViewById<View>(it).isEnabled) }

        // The unlock button opens a dialog; confirming it starts the activation page.
        v.findViewById<View>(R.id.btnGrabUnlock).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        confirmLatestDialog()
        // Drains the started activities until ActivationActivity is found.
        assertTrue("去激活 opens the activation page", generateSequence { shadowOf(a).nextStartedActivity }
            .any { it.component?.className == ActivationActivity::class.java.name })
    }
}
