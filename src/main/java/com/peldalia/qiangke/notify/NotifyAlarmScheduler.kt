/*
 * Schedules two kinds of alarms through AlarmManager, both delivered as broadcasts to
 * NotifyAlarmReceiver under different actions and request codes. For class reminders,
 * rescheduleClassReminder checks the preference, asks computeNext for the next course from the
 * widget timetable, and sets a wall-clock alarm clock at its reminder time. The caller can pass
 * the key of the course just reminded, so the chain moves on to the following course. The labor
 * poll is a one-shot elapsed-realtime alarm 30 minutes ahead that has to be set again after each
 * firing. The cancel methods rebuild the same PendingIntents so that AlarmManager can match and
 * remove them.
 */
package com.peldalia.qiangke.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.peldalia.qiangke.ui.MainActivity
import com.peldalia.qiangke.util.NextCourseCalculator
import com.peldalia.qiangke.util.NotifyPrefs
import com.peldalia.qiangke.util.SemesterCalendar
import com.peldalia.qiangke.widget.WidgetPrefs
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 闹钟调度 / 取消。两类闹钟：
 *   1. 上课提醒：闹钟链（每次触发后取下一节 + 重排）
 *   2. 劳动新课在线轮询：30 分钟一次的链式单次闹钟
 */
object NotifyAlarmScheduler {

    private const val TAG = "QiangKe-Notify"
    private const val RC_CLASS_FIRE = 20301
    private const val RC_LABOR_POLL = 20311
    /**
     * 30 × 60,000 = 1,800,000 ms.
     */
    const val LABOR_POLL_INTERVAL_MS = 30 * 60_000L

    fun rescheduleClassReminder(
        ctx: Context,
        now: Calendar = Calendar.getInstance(),
        skipKey: String? = null
    ): ClassReminderInfo? {
        // Turning the preference off also clears any pending alarm, so a disabled reminder cannot
        // still fire.
        if (!NotifyPrefs.classReminderEnabled(ctx)) {
            cancelClassReminder(ctx)
            return null
        }
        val info = computeNext(ctx, now, skipKey)
        if (info == null) {
            cancelClassReminder(ctx)
            return null
        }
        // The PendingIntent is the same on every call and uses FLAG_UPDATE_CURRENT, so this
        // replaces the earlier class alarm instead of adding a second one.
        scheduleClassAlarm(ctx, info.remindAt)
        Log.i(TAG, "上课提醒已排定: ${info.describe(NotifyPrefs.classReminderLeadMin(ctx))} at " +
                SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(info.remindAt)))
        return info
    }

    fun cancelClassReminder(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Cancelling matches on request code, component and action, so classPendingIntent must
        // build exactly the intent that was used when scheduling.
        am.cancel(classPendingIntent(ctx))
    }

    /** 启动或重排劳动新课 30 分钟轮询 */
    fun ensureLaborPoll(ctx: Context) {
        if (!NotifyPrefs.laborNewEnabled(ctx)) return
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Elapsed realtime keeps counting during sleep and is not affected by wall-clock changes,
        // which suits a fixed 30-minute interval.
        val triggerAt = SystemClock.elapsedRealtime() + LABOR_POLL_INTERVAL_MS
        val pi = laborPendingIntent(ctx)
        try {
            // On Android 12 and later without exact-alarm permission, an inexact alarm is used; if
            // the exact call throws SecurityException anyway, the handler below falls back to the
            // inexact form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            }
        } catch (e: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
        } catch (e: Exception) {
            Log.w(TAG, "排定劳动新课轮询失败: ${e.message}")
        }
        Log.i(TAG, "劳动新课轮询已排定（链式精确，30 分钟）")
    }

    fun cancelLaborPoll(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        am.cancel(laborPendingIntent(ctx))
    }

    /**
     * 计算下一次上课提醒。返回 null 表示课表为空或找不到下一节课。
     */
    fun computeNext(
        ctx: Context,
        now: Calendar = Calendar.getInstance(),
        skipKey: String? = null
    ): ClassReminderInfo? {
        val timetable = WidgetPrefs.timetable(ctx)
        if (timetable.isEmpty()) return null
        var nextCourse = NextCourseCalculator.find(timetable, now, SemesterCalendar.currentWeek(now))
            ?: return null

        // The key identifies one course on one date, so matching skipKey means this course has
        // already been reminded.
        var fireKey = reminderKey(now, nextCourse)
        var countedFrom = now
        if (skipKey != null && fireKey == skipKey) {
            // 当前课已经提醒过，从这节课下课时刻起找下一节
            val afterCourse = now.clone() as Calendar
            // This first moves afterCourse to the course's own day, and the lines below then set
            // that day's end time.
            afterCourse.timeInMillis = classStartMillis(now, nextCourse)
            // endPeriod is 1-based, hence the -1 index; an unknown period assumes a 45-minute
            // class, e.g. start 480 → end 525 = 08:45.
            val end = NextCourseCalculator.PERIOD_END_MINUTES.getOrNull(nextCourse.endPeriod - 1)
                ?: (nextCourse.startMinutes + 45)
            afterCourse.set(Calendar.HOUR_OF_DAY, end / 60)
            afterCourse.set(Calendar.MINUTE, end % 60)
            afterCourse.set(Calendar.SECOND, 0)
            nextCourse = NextCourseCalculator.find(
                timetable, afterCourse, SemesterCalendar.currentWeek(afterCourse)
            ) ?: return null
            // The key and the start are rebuilt from afterCourse because the new course's day
            // offset is counted from that instant, not from now.
            fireKey = reminderKey(afterCourse, nextCourse)
            countedFrom = afterCourse
        }

        // A lead of 15 minutes gives 900,000 ms.
        val leadMs = NotifyPrefs.classReminderLeadMin(ctx) * 60_000L
        val classStartMs = classStartMillis(countedFrom, nextCourse)
        // 兜底：remindAt 已过时，改为 1s 后触发
        val remindAt = (classStartMs - leadMs).coerceAtLeast(System.currentTimeMillis() + 1000)
        return ClassReminderInfo(
            courseName = nextCourse.course.name,
            location = nextCourse.course.location,
            weekLabel = nextCourse.weekLabel,
            startMinutes = nextCourse.startMinutes,
            startPeriod = nextCourse.startPeriod,
            endPeriod = nextCourse.endPeriod,
            remindAt = remindAt,
            key = fireKey
        )
    }

    private fun scheduleClassAlarm(ctx: Context, atEpochMs: Long) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        try {
            // setAlarmClock 的展示 Intent：点击状态栏闹钟信息时打开 MainActivity
            val showIntent = PendingIntent.getActivity(
                ctx, 20302,
                Intent(ctx, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // setAlarmClock takes an epoch wall-clock time, fires exactly even in idle mode, and
            // shows the user an upcoming alarm. On failure no alarm is left scheduled.
            am.setAlarmClock(
                AlarmManager.AlarmClockInfo(atEpochMs, showIntent),
                classPendingIntent(ctx)
            )
        } catch (e: Exception) {
            Log.w(TAG, "排定上课提醒失败: ${e.message}")
        }
    }

    private fun classPendingIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, NotifyAlarmReceiver::class.java).apply {
            action = "com.peldalia.qiangke.action.NOTIFY_CLASS_FIRE"
        }
        // Android 12+ requires an explicit mutability flag; the alarm only delivers the fixed
        // intent, so it is immutable.
        return PendingIntent.getBroadcast(
            ctx, RC_CLASS_FIRE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun laborPendingIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, NotifyAlarmReceiver::class.java).apply {
            action = "com.peldalia.qiangke.action.NOTIFY_LABOR_POLL"
        }
        // The different request code and action keep this alarm separate from the class alarm, so
        // neither replaces or cancels the other.
        return PendingIntent.getBroadcast(
            ctx, RC_LABOR_POLL, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** 该课的开课毫秒（基于 now 同一天 + candidate.daysFromNow 跨天） */
    private fun classStartMillis(now: Calendar, c: NextCourseCalculator.NextCourse): Long {
        val cal = now.clone() as Calendar
        // A zero offset keeps now's date; DAY_OF_YEAR addition also rolls over month and year
        // ends.
        if (c.daysFromNow > 0) cal.add(Calendar.DAY_OF_YEAR, c.daysFromNow)
        cal.set(Calendar.HOUR_OF_DAY, c.startMinutes / 60)
        cal.set(Calendar.MINUTE, c.startMinutes % 60)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /** 本课唯一 key：开课当天 + 课程代号 + seq + 起始节 + 课名 */
    private fun reminderKey(now: Calendar, c: NextCourseCalculator.NextCourse): String {
        // Using the class's date rather than today's gives the same weekly course a new key each
        // week.
        val classDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Date(classStartMillis(now, c)))
        return "$classDate|${c.course.code}|${c.course.seq}|${c.startPeriod}|${c.course.name}"
    }

    data class ClassReminderInfo(
        val courseName: String,
        val location: String,
        val weekLabel: String,
        val startMinutes: Int,
        val startPeriod: Int,
        val endPeriod: Int,
        val remindAt: Long,
        val key: String
    ) {
        /**
         * startPeriod 3 and endPeriod 4 give "第3-4节"; a single period 5 gives "第5节".
         */
        fun periodLabel(): String =
            if (startPeriod == endPeriod) "第${startPeriod}节" else "第$startPeriod-${endPeriod}节"

        fun describe(leadMin: Int): String =
            "$weekLabel ${NextCourseCalculator.formatTime(startMinutes)} " +
                "$courseName · ${periodLabel()} · 提前 $leadMin 分钟提醒"
    }
}
