/*
 * Tests class reminders, the next-class home-screen widget and their settings under Robolectric
 * with StubServer. logIn goes through MainActivity's real form, then waits until the timetable
 * reaches WidgetPrefs. NotifyAlarmScheduler.computeNext reads its timetable from there, and the
 * last test fills it directly instead. Reminder tests read AlarmManager's next alarm clock, fire
 * NotifyAlarmReceiver with a direct broadcast and read notification titles from the shadow
 * NotificationManager. The last two tests call NextCourseCalculator and computeNext with fixed
 * timetables and calendars, so exact times can be asserted.
 */
package com.peldalia.qiangke

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.peldalia.qiangke.data.model.MyCourse
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.notify.NotifyAlarmReceiver
import com.peldalia.qiangke.notify.NotifyAlarmScheduler
import com.peldalia.qiangke.ui.MainActivity
import com.peldalia.qiangke.ui.notify.NotifySettingsActivity
import com.peldalia.qiangke.util.NextCourseCalculator
import com.peldalia.qiangke.util.NoticePrefs
import com.peldalia.qiangke.util.NotifyPrefs
import com.peldalia.qiangke.util.ScheduleSlot
import com.peldalia.qiangke.util.SemesterCalendar
import com.peldalia.qiangke.widget.NextClassWidgetProvider
import com.peldalia.qiangke.widget.WidgetConfigActivity
import com.peldalia.qiangke.widget.WidgetPrefs
import java.time.Duration
import java.util.Calendar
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
import stubs.StubServer

/** Class reminders and the home-screen widget (issue 11). */
@RunWith(RobolectricTestRunner::class)
class ReminderWidgetTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched on each use, so it shadows the current test application's manager.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val am get() = app.getSystemService(AlarmManager::class.java)

    @Before
    fun setUp() {
        StubServer.ensureStarted(); StubServer.reset()
        // Drops any semester-calendar override, so week numbers come from the default calendar.
        SemesterCalendar.clearOverride()
        // Granted up front so posting notifications isn't blocked on API levels that need this
        // runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Returned in view-tree order; the tests index them, [0] toggling the class reminder and [1]
     * the labor-news preference.
     */
    private fun switches(a: Activity) = views(a.window.decorView).filterIsInstance<MaterialSwitch>()

    /** Clicks the view showing [text], or its clickable row. */
    private fun click(a: Activity, text: String) =
        views(a.window.decorView).first { it is TextView && it.text.toString() == text }
            .let { (it.parent as? View)?.takeIf { p -> p.hasOnClickListeners() } ?: it }.performClick()

    /**
     * One entry per posted notification, null for one without a title.
     */
    private fun titles() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // advances the paused clock a frame, so layout passes (RecyclerView rows) run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (cond()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * The looper is drained, given 500 ms of real time, then drained again, so work posted back to
     * the main thread after a background step also runs.
     */
    private fun fireClassAlarm() {
        // An explicit intent to NotifyAlarmReceiver with ACTION_CLASS_FIRE triggers the reminder
        // without waiting for the alarm.
        app.sendBroadcast(Intent(app, NotifyAlarmReceiver::class.java).setAction(NotifyAlarmReceiver.ACTION_CLASS_FIRE))
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Logs in with the stand-in's account and waits until the loaded timetable reached WidgetPrefs. */
    private fun logIn() {
        NoticePrefs.agree(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.etStudentId).text = "20231010101"
        main.findViewById<TextView>(R.id.etPassword).text = "Campus@2024"
        main.findViewById<TextView>(R.id.etVpnPassword).text = "Vpn@2024"
        main.findViewById<View>(R.id.btnLogin).performClick()
        waitFor("timetable saved for the widget") { WidgetPrefs.timetable(app).isNotEmpty() }
    }

    @Test
    fun reminderOnSetsAlarmBeforeNextClassAndFiringPostsItOnce() {
        logIn()
        val a = Robolectric.buildActivity(NotifySettingsActivity::class.java).setup().get()
        // Turning the class reminder on must by itself schedule an alarm clock.
        switches(a)[0].performClick()
        assertTrue(NotifyPrefs.classReminderEnabled(app))
        val at = am.nextAlarmClock.triggerTime
        // The trigger plus 30 minutes must be a period start, so a 30-minute lead is expected
        // here; for example, a trigger at 07:30 gives 08:00, which is 480 minutes.
        val cal = Calendar.getInstance().apply { timeInMillis = at + 30 * 60_000L }
        assertTrue(cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE) in NextCourseCalculator.PERIOD_START_MINUTES)
        // Within eight days, since the next class of a weekly timetable is at most a week away.
        assertTrue(at > System.currentTimeMillis() && at < System.currentTimeMillis() + 8 * 86_400_000L)

        fireClassAlarm()
        waitFor("class reminder") { nm.allNotifications.isNotEmpty() }
        // single fails if firing posted anything other than exactly one notification.
        val title = titles().single()!!
        // The title is '下节课：' followed by the name of a course in the loaded timetable.
        assertTrue(title, CourseRepository.myTimetable.value.any { title == "下节课：${it.name}" })
        // re-armed past the posted class (none when the stand-in's timetable has no later class this week)
        assertTrue((am.nextAlarmClock?.triggerTime ?: Long.MAX_VALUE) > at)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // With the shown notification cleared, firing again posts nothing: the class already
        // reminded isn't posted a second time.
        fireClassAlarm()
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun widgetShowsTheNextClassAfterLogin() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Before login, the provider already shows the text for a week with no classes.
        val id = widgets.createWidget(NextClassWidgetProvider::class.java, R.layout.widget_next_class)
        val text = { v: Int -> widgets.getViewFor(id).findViewById<TextView>(v).text.toString() }
        assertEquals("近 7 天无课安排", text(R.id.tv_widget_course_name))
        logIn()
        // Polls until the widget's course name matches a course that has been loaded.
        waitFor("widget updated") { CourseRepository.myTimetable.value.any { it.name == text(R.id.tv_widget_course_name) } }
        assertTrue(text(R.id.tv_widget_countdown).isNotEmpty())
        // the name reaches the widget with the timetable once student info is in
        waitFor("student info") { CourseRepository.studentInfo.value.name.isNotEmpty() }
        // A second load, after student info is in, is what carries the name to the widget.
        CourseRepository.loadMyTimetable()
        waitFor("greeting with name") { text(R.id.tv_widget_greeting).contains("，张三") }
    }

    @Test
    fun choosingAStyleSavesItAndUpdatesTheWidget() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(NextClassWidgetProvider::class.java, R.layout.widget_next_class)
        // The widget id goes in EXTRA_APPWIDGET_ID, the standard extra for a widget configuration
        // activity, and is expected back in the result intent.
        val intent = Intent(app, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val a = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
        // Choosing the style updates the preview at once; nothing is stored until OK.
        click(a, "黄昏")
        val preview = a.findViewById<View>(R.id.preview).findViewById<ImageView>(R.id.iv_widget_bg)
        // createdFromResId tells which drawable resource the ImageView was given.
        assertEquals(R.drawable.bg_hero_sky_sunset, shadowOf(preview.drawable).createdFromResId)
        a.findViewById<View>(R.id.btn_widget_ok).performClick()

        // The stored value is the key 'dusk', not the label that was clicked.
        assertEquals("dusk", WidgetPrefs.bg(app))
        val bg = widgets.getViewFor(id).findViewById<ImageView>(R.id.iv_widget_bg)
        assertEquals(R.drawable.bg_hero_sky_sunset, shadowOf(bg.drawable).createdFromResId)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(id, shadowOf(a).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(a.isFinishing)
    }

    @Test
    fun settingsSwitchesReachNotifyPrefs() {
        val a = Robolectric.buildActivity(NotifySettingsActivity::class.java).setup().get()
        // Switching labor news on stores the preference and schedules an ELAPSED_REALTIME_WAKEUP
        // alarm.
        switches(a)[1].performClick()
        assertTrue(NotifyPrefs.laborNewEnabled(app))
        assertTrue(shadowOf(am).scheduledAlarms.any { it.type == AlarmManager.ELAPSED_REALTIME_WAKEUP })
        // A second click switches it back off.
        switches(a)[1].performClick()
        assertFalse(NotifyPrefs.laborNewEnabled(app))

        click(a, "提前时间")
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The dialog lists LEAD_OPTIONS in ascending order, so the position of 15 in the sorted
        // list is the row picked.
        dialog.listView.performItemClick(null, NotifyPrefs.LEAD_OPTIONS.sorted().indexOf(15), 0)
        assertEquals(15, NotifyPrefs.classReminderLeadMin(app))

        click(a, "发送测试通知")
        // Only the test notification may have been posted in this test.
        assertEquals(listOf("测试通知"), titles())
    }

    /**
     * One slot per course, on weeks 1 to 18 unless weeks is given; the sequence '01' reappears in
     * reminder keys.
     */
    private fun course(name: String, code: String, day: Int, start: Int, end: Int, weeks: Set<Int> = (1..18).toSet()) =
        MyCourse(name, code, "01", location = "博学楼 A101", slots = listOf(ScheduleSlot(day, start, end, weeks)))

    /**
     * The month in the date string is 1-based and is converted to Calendar's 0-based month;
     * seconds and milliseconds are zeroed.
     */
    private fun at(date: String, h: Int, m: Int) = Calendar.getInstance().apply {
        val (y, mo, d) = date.split('-').map { it.toInt() }
        set(y, mo - 1, d, h, m, 0); set(Calendar.MILLISECOND, 0)
    }

    @Test
    fun nextCourseSkipsEndedClassesAndOtherWeeks() {
        val tt = listOf(
            course("操作系统", "CS201", 3, 3, 4),
            course("计算机网络", "CS202", 5, 5, 6, weeks = setOf(3)),
            course("数据结构", "CS102", 1, 1, 2),
        )
        // Wednesday of week 2, noon: 操作系统 is over, 计算机网络 is not on in week 2
        val next = NextCourseCalculator.find(tt, at("2026-09-09", 12, 0), currentWeek = 2)!!
        // From Wednesday noon, Monday is 5 days ahead and is labelled with its weekday.
        assertEquals(listOf("数据结构", "周一", "5"), listOf(next.course.name, next.weekLabel, next.daysFromNow.toString()))
        // At 10:30 the Wednesday class in periods 3 to 4 is still running, so it counts as
        // today's.
        val during = NextCourseCalculator.find(tt, at("2026-09-09", 10, 30), currentWeek = 2)!!
        assertEquals("操作系统" to "今天", during.course.name to during.weekLabel)
        // Friday of week 3
        val fri = NextCourseCalculator.find(tt, at("2026-09-18", 8, 0), currentWeek = 3)!!
        assertEquals("计算机网络", fri.course.name)
        // Period 5 starts at 870 minutes, 14 × 60 + 30, which formatTime writes as 14:30.
        assertEquals("14:30", NextCourseCalculator.formatTime(fri.startMinutes))
    }

    @Test
    fun computeNextSubtractsTheLeadAndSkipsTheRemindedClass() {
        // computeNext takes its timetable from WidgetPrefs, so saving it there replaces a login.
        WidgetPrefs.saveTimetable(app, listOf(course("数据结构", "CS102", 5, 5, 6), course("操作系统", "CS201", 1, 1, 2)))
        NotifyPrefs.setClassReminderLeadMin(app, 15)
        // a Thursday evening a week or more from today; the next classes are Friday 14:30 and Monday 08:00
        val thu = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 7) }
        while (thu.get(Calendar.DAY_OF_WEEK) != Calendar.THURSDAY) thu.add(Calendar.DAY_OF_YEAR, 1)
        thu.set(Calendar.HOUR_OF_DAY, 20); thu.set(Calendar.MINUTE, 0)
        // Exact times relative to that Thursday, with seconds and milliseconds zeroed so they
        // compare equal to remindAt.
        fun plus(days: Int, h: Int, m: Int) = (thu.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, days); set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val first = NotifyAlarmScheduler.computeNext(app, thu)!!
        // Friday's 14:30 class minus the 15-minute lead gives 14:15.
        assertEquals(plus(1, 14, 15), first.remindAt)
        val fri = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(plus(1, 0, 0))
        // The key joins the class date, course code, sequence, start period and name with '|'.
        assertEquals("$fri|CS102|01|5|数据结构", first.key)
        // The label spans the start to the end period.
        assertEquals("第5-6节", first.periodLabel())
        // delivered on Thursday: Monday's class is counted from Friday's class, not from Thursday
        val second = NotifyAlarmScheduler.computeNext(app, thu, skipKey = first.key)!!
        assertEquals("操作系统", second.courseName)
        // Monday is four days after Thursday, and 08:00 minus 15 minutes gives 07:45.
        assertEquals(plus(4, 7, 45), second.remindAt)
    }
}
