/*
 * Drives the labour club screens against the stub: the dashboard's grouping and joining, a timed
 * labour plan armed on its screen, fired through LaborAlarmReceiver into LaborGrabService and read
 * back from its log, and the new-activity watcher posting its notification once. setUp resets the
 * stub, saves a login and clears the labour session, so each test signs in to the labour platform
 * anew. Asynchronous work is awaited with idleUntil, which runs only the main-looper tasks already
 * due and does not move its clock.
 */
package com.peldalia.qiangke

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.peldalia.qiangke.data.model.LaborPlanItem
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.LaborClubRepository
import com.google.android.material.appbar.MaterialToolbar
import com.peldalia.qiangke.grab.LaborAlarmReceiver
import com.peldalia.qiangke.grab.LaborGrabService
import com.peldalia.qiangke.notify.LaborNewChecker
import com.peldalia.qiangke.ui.services.LaborClubActivity
import com.peldalia.qiangke.ui.services.LaborGrabLogActivity
import com.peldalia.qiangke.ui.services.LaborGrabPlanActivity
import com.peldalia.qiangke.util.LaborGrabLogStore
import com.peldalia.qiangke.util.LaborGrabStore
import com.peldalia.qiangke.util.LoginPrefs
import com.peldalia.qiangke.util.NotifyPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.LaborStub
import stubs.StubServer

/** The labour club: dashboard and joining, the timed labour grab and its log, the new-activity watcher. */
@RunWith(RobolectricTestRunner::class)
class LaborTest {

    /**
     * The student id that the plan, log and notify stores key by.
     */
    private val sid = "20231010101"
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.ensureStarted(); StubServer.reset()
        CourseRepository.currentStudentId = sid
        LoginPrefs.save(app, sid, "Campus@2024", "Vpn@2024", true)
        // Without this, a session from an earlier test could be reused and hide the sign-in path.
        LaborClubRepository.resetSession()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Unlike the grab tests' version, each round calls idle(), which runs only tasks already due
     * and does not advance the looper clock; the default timeout is 20 s.
     */
    private fun idleUntil(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
        else -> emptyList()
    }

    /**
     * All visible texts of the window, one per line, used both for contains checks and as the
     * failure message.
     */
    private fun screen(a: Activity) = texts(a.window.decorView).joinToString("\n")

    /**
     * Clicks the first shown TextView, depth-first, whose text equals text exactly; if none
     * matches, it fails and prints the screen; it idles afterwards so the click's posted work has
     * run.
     */
    private fun click(a: Activity, text: String) {
        fun find(v: View): View? = if (v is TextView && v.isShown && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        (find(a.window.decorView) ?: error("no '$text' on screen:\n${screen(a)}")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun dashboardGroupsTheActivitiesAndJoinTakesAPlace() {
        // a new user's ordinary login, 记住密码 unticked: no password is saved, the login's own reaches the club
        LoginPrefs.clear(app)
        // Logs in through MainActivity with the saved login cleared first.
        val main = startMain().apply { logIn() }
        // The login is done once its overlay is no longer shown.
        idleUntil("login") { !main.findView(R.id.layoutLoginOverlay).isShown }
        assertEquals("", LoginPrefs.load(app).casPassword)
        val a = Robolectric.buildActivity(LaborClubActivity::class.java).setup().get()
        // The dashboard loads asynchronously; wait until the available-activities heading is
        // shown.
        idleUntil("dashboard") { screen(a).contains("可报名活动") }
        val s = screen(a)
        // Each activity is shown with its group label, so the asserts check the grouping as it
        // appears on screen.
        assertTrue(s, s.contains("40%") && s.contains("绿植养护俱乐部") && s.contains("已报名 · 宿舍楼道清扫"))
        assertTrue(s, s.contains("可报名 · 图书馆书架整理") && s.contains("已满员 · 食堂餐具回收"))
        assertTrue(s, s.contains("未开始 · 校园绿地除草") && s.contains("已截止 · 运动场器材清点"))

        // Clicks the first 加入定时抢 on screen, which is expected to add A101 to the timed plan.
        click(a, "加入定时抢")
        assertEquals(listOf("A101"), LaborGrabStore.items(a, sid).map { it.activityId })

        // Joins the first activity that offers 报名; the stub then counts one more place taken for
        // A101.
        click(a, "报名")
        idleUntil("joined") { screen(a).contains("已报名 · 图书馆书架整理") }
        assertEquals(13, LaborStub.taken("A101"))

        // 定时抢 stays behind the unlock gate
        a.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_grab_plan, 0)
        // The menu action is gated: a dialog shows and no activity starts.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun armedPlanAlarmRunsAndLogsEachActivity() {
        // A200 is not in the stub yet; it is added just before the alarm fires.
        listOf("A101" to "图书馆书架整理", "A102" to "食堂餐具回收", "A200" to "教学楼桌椅擦拭").forEach { (id, t) ->
            LaborGrabStore.appendItem(app, sid, LaborPlanItem(id, t))
        }
        // A one-minute window with polling every 2 s leaves room to retry A200, which the stub
        // opens 10 s after it is added.
        LaborGrabStore.setWindowMinutes(app, sid, 1)
        LaborGrabStore.setPollIntervalSec(app, sid, 2)
        // One hour ahead, so arming sets an alarm in the future.
        LaborGrabStore.setGrabAt(app, sid, System.currentTimeMillis() + 3_600_000)

        val plan = Robolectric.buildActivity(LaborGrabPlanActivity::class.java).setup().get()
        // Arming asks for confirmation, which the next line accepts.
        plan.findViewById<View>(R.id.btn_arm).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The idle runs what the confirm posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(LaborGrabStore.armed(app, sid))

        // the alarm clock the plan set goes to LaborAlarmReceiver, which starts the service
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .first { it.alarmClockInfo != null }
        // The alarm clock's trigger time must equal the stored grab time.
        assertEquals(LaborGrabStore.grabAt(app, sid), alarm.triggerAtTime)
        // The pending intent's saved intent is exactly what the receiver will get.
        val fire = shadowOf(alarm.operation).savedIntent
        assertEquals(LaborAlarmReceiver.ACTION_FIRE, fire.action)
        // Added now and opening 10 s later, so the first apply for A200 fails as not open and a
        // retry inside the window succeeds.
        LaborStub.addActivity("A200", "教学楼桌椅擦拭", opensInSec = 10)
        // Calls the receiver directly with the alarm's intent instead of letting the alarm fire.
        LaborAlarmReceiver().onReceive(app, fire)
        val start = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == LaborGrabService::class.java.name }
        // The service is built and started by hand, as Robolectric does not run it on its own.
        Robolectric.buildService(LaborGrabService::class.java, start).create().startCommand(0, 1)

        // A longer 60 s budget, because the run waits out A200's opening inside the window.
        idleUntil("outcome", 60_000) { LaborGrabLogStore.lastOutcome(app, sid) != null }
        val out = LaborGrabLogStore.lastOutcome(app, sid)!!
        // The trigger is recorded as alarm, which the log screen shows as 定时触发.
        assertEquals("alarm", out.trigger)
        val byId = out.results.associateBy { it.activityId }
        assertTrue(byId["A101"]!!.success)
        assertEquals("名额已满", byId["A102"]!!.message)
        // A200 first failed and then succeeded inside the window.
        assertTrue("not-open item retried in the window", byId["A200"]!!.success)
        // Places taken in the stub after the run, one per activity in the order listed.
        assertEquals(listOf(13, 15, 1), listOf("A101", "A102", "A200").map { LaborStub.taken(it) })
        val a200 = LaborGrabLogStore.logs(app, sid).filter { it.detail == "A200" }
        // The first A200 log entry is the not-open failure, which proves the retry path was taken.
        assertTrue(a200.map { it.type }.toString(), a200.first().type == "APPLY_FAIL" && a200.first().message.contains("未开始"))

        // the log screen, opened from the plan screen
        plan.findViewById<View>(R.id.tv_run_log).performClick()
        // The log screen is launched from the plan screen.
        val open = shadowOf(app).nextStartedActivity
        assertEquals(LaborGrabLogActivity::class.java.name, open.component?.className)
        val log = Robolectric.buildActivity(LaborGrabLogActivity::class.java, open).setup().get()
        // While locked, the log screen finishes at once.
        assertTrue("locked: the log screen closes", log.isFinishing)
        // Loading its data by hand shows what it would display once unlocked.
        log.loadData()   // what it shows once unlocked
        val s = screen(log)
        // Two of the three items succeeded; the run's summary line and both entry kinds appear.
        assertTrue(s, s.contains("定时触发 · 2 / 3 项成功") && s.contains("完成") && s.contains("重试"))
    }

    @Test
    fun newActivityPostsTheNotificationOnce() {
        // A shadow of the notification manager, so the test can count and read posted
        // notifications.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // locked: the watcher only records why it skipped
        NotifyPrefs.setLaborNewEnabled(app, true)
        // While locked, a check only records why it skipped.
        LaborNewChecker.checkNow(app, trigger = "poll")
        assertTrue(NotifyPrefs.laborLastCheckResult(app, sid).startsWith("未解锁"))

        // behind the gate: one round of the check
        val run = LaborNewChecker::class.java.getDeclaredMethod("runCheck", Context::class.java,
            String::class.java, Boolean::class.javaPrimitiveType, String::class.java).apply { isAccessible = true }
        // One check round: note the last-check time, run the check, wait until that time changes
        // (the check finishes asynchronously), then return the stored result text.
        fun round(): String {
            val before = NotifyPrefs.laborLastCheckAt(app, sid)
            // Passing LaborNewChecker as the receiver calls the method on the object instance.
            run.invoke(LaborNewChecker, app, sid, true, "poll")
            idleUntil("check") { NotifyPrefs.laborLastCheckAt(app, sid) != before }
            return NotifyPrefs.laborLastCheckResult(app, sid)
        }
        // The first round only records a baseline and posts nothing.
        assertTrue(round().startsWith("首次开启"))
        assertEquals(0, nm.allNotifications.size)
        LaborStub.addActivity("A201", "实验楼走廊保洁", opensInSec = 3600)
        // The new activity in the pool is reported as the single new one.
        assertEquals("发现 1 个新活动", round())
        val n = nm.allNotifications.single()
        assertTrue(n.extras.getString("android.text")!!.contains("实验楼走廊保洁"))
        // Cancels that notification by its id, so the empty count after the next round shows that
        // nothing was posted again.
        app.getSystemService(NotificationManager::class.java).cancel(20312)
        // The third round sees nothing new and reports 正常.
        assertTrue(round().startsWith("正常"))
        assertEquals(0, nm.allNotifications.size)
        // Tapping the notification opens the club screen.
        assertEquals(LaborClubActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        // a baseline seeded from an empty pool: what is open now is new
        NotifyPrefs.saveLaborSeenIds(app, sid, emptySet())
        // With the seen ids emptied, what is open now counts as new.
        assertTrue(round().startsWith("发现"))
    }
}
