/*
 * Posts the app's notifications and keeps its two alarms running. The companion object builds and
 * posts the class reminder, the new labor activity notice and a test notification. It also creates
 * their channels and re-arms reminders after a reboot. onReceive handles boot and the two alarm
 * actions, and sends alarm work to a background thread through goAsync. Class-reminder firing
 * checks a stored key against NotifyAlarmScheduler.computeNext, so one class is announced once. It
 * then re-arms with that key skipped.
 */
package com.peldalia.qiangke.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.LaborActivity
import com.peldalia.qiangke.ui.MainActivity
import com.peldalia.qiangke.ui.services.LaborClubActivity
import com.peldalia.qiangke.util.NextCourseCalculator
import com.peldalia.qiangke.util.NotifyPrefs

/**
 * Handles boot and the two scheduled alarm fires:
 *  - boot completed: recreate channels and re-arm enabled reminders.
 *  - [ACTION_CLASS_FIRE]: post the "upcoming class" notification, reschedule next.
 *  - [ACTION_LABOR_POLL]:  run a [LaborNewChecker] round, reschedule next tick.
 *
 * The alarm work runs on `goAsync()` background threads.
 *
 * Failures are logged or swallowed rather than thrown out of the receiver.
 */
class NotifyAlarmReceiver : BroadcastReceiver() {

    /**
     * Boot is handled inline on the receiver's thread, with errors dropped by runCatching. The two
     * alarm actions call goAsync so the broadcast stays alive while a plain Thread does the work.
     * The pending result has to be finished in finally, or it stays open after an error. Actions
     * not listed here are ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> runCatching { bootstrap(context) }
            ACTION_CLASS_FIRE -> {
                val pending = goAsync()
                Thread {
                    try { handleClassFire(context) }
                    catch (e: Exception) { Log.w(TAG, "上课提醒处理失败: ${e.message}") }
                    finally { pending.finish() }
                }.start()
            }
            // Each labor tick runs one checker round and then schedules the next. So the chain
            // continues only through this finally block.
            ACTION_LABOR_POLL -> {
                val pending = goAsync()
                Thread {
                    try { LaborNewChecker.checkNow(context, trigger = "poll") }
                    catch (e: Exception) { Log.w(TAG, "劳动轮询失败: ${e.message}") }
                    // Always re-arm, even if the round threw, so polling doesn't stall.
                    finally { runCatching { NotifyAlarmScheduler.ensureLaborPoll(context) }; pending.finish() }
                }.start()
            }
        }
    }

    /**
     * Runs on the worker thread. If the preference is off, any armed alarm is cancelled and
     * nothing is posted. If computeNext returns null, the method returns without posting and
     * without re-arming.
     */
    private fun handleClassFire(ctx: Context) {
        if (!NotifyPrefs.classReminderEnabled(ctx)) {
            NotifyAlarmScheduler.cancelClassReminder(ctx)
            return
        }
        // The key of the last class already announced, compared below. For example, if the alarm
        // fires twice before the same class, the second run finds equal keys and only re-arms.
        val fired = NotifyPrefs.lastClassRemindKey(ctx)
        val info = NotifyAlarmScheduler.computeNext(ctx) ?: return
        if (info.key == fired) {
            // Already posted this one; only re-arm.
            NotifyAlarmScheduler.rescheduleClassReminder(ctx, skipKey = info.key)
            return
        }
        // The key is stored before posting. post can still skip the notification when permission
        // is missing, and the key stays recorded in that case.
        NotifyPrefs.setLastClassRemindKey(ctx, info.key)
        postClassReminder(ctx, info, NotifyPrefs.classReminderLeadMin(ctx))
        // Re-arm after the fired key has been recorded.
        NotifyAlarmScheduler.rescheduleClassReminder(ctx, skipKey = info.key)
    }

    companion object {
        /**
         * These action strings are the ones matched in onReceive's when.
         */
        const val ACTION_CLASS_FIRE = "com.peldalia.qiangke.action.NOTIFY_CLASS_FIRE"
        const val ACTION_LABOR_POLL = "com.peldalia.qiangke.action.NOTIFY_LABOR_POLL"

        private const val CHANNEL_CLASS = "notify_class_reminder"
        private const val CHANNEL_LABOR = "notify_labor_new"
        private const val TAG = "QiangKe-Notify"

        /**
         * Each kind of notification reuses one fixed id, so a new post replaces the previous one
         * of that kind. The labor and test ids also serve as their PendingIntent request codes.
         */
        private const val NOTIF_ID_CLASS = 20_302
        private const val NOTIF_ID_LABOR = 20_312
        private const val NOTIF_ID_TEST = 20_399

        /** Create the two notification channels. Idempotent; safe to call each boot. */
        fun ensureChannels(ctx: Context) {
            // If the service is unavailable, the method returns without creating anything. A
            // channel that already exists is not recreated, so each call after the first does
            // nothing.
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            if (nm.getNotificationChannel(CHANNEL_CLASS) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_CLASS, "上课提醒", NotificationManager.IMPORTANCE_DEFAULT)
                        .apply { description = "下节课开始前的提前提醒" },
                )
            }
            if (nm.getNotificationChannel(CHANNEL_LABOR) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_LABOR, "劳动俱乐部上新", NotificationManager.IMPORTANCE_DEFAULT)
                        .apply { description = "劳动俱乐部发布新活动时提醒，可加入定时抢" },
                )
            }
        }

        fun notificationsEnabled(ctx: Context): Boolean {
            // On API 33 and above, the runtime POST_NOTIFICATIONS permission must be granted
            // first. Below 33, only the app-level enabled switch decides.
            if (Build.VERSION.SDK_INT >= 33 &&
                ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) return false
            return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        }

        /**
         * Channels are created first so the alarms it arms can post. The labor branch also runs
         * one immediate check, in addition to arming the poll.
         */
        fun bootstrap(ctx: Context) {
            ensureChannels(ctx)
            if (NotifyPrefs.classReminderEnabled(ctx)) NotifyAlarmScheduler.rescheduleClassReminder(ctx)
            if (NotifyPrefs.laborNewEnabled(ctx)) {
                NotifyAlarmScheduler.ensureLaborPoll(ctx)
                LaborNewChecker.checkNow(ctx, trigger = "bootstrap")
            }
        }

        /**
         * The collapsed text is week label, formatted start time, period label and location. A
         * blank location becomes a placeholder. leadMin appears only in the expanded big-text
         * form.
         */
        fun postClassReminder(ctx: Context, info: NotifyAlarmScheduler.ClassReminderInfo, leadMin: Int) {
            ensureChannels(ctx)
            val start = NextCourseCalculator.formatTime(info.startMinutes)
            val where = info.location.ifBlank { "教室待定" }
            val body = "${info.weekLabel} $start · ${info.periodLabel()} · $where"
            val notif = builder(ctx, CHANNEL_CLASS, "下节课：${info.courseName}", body)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText("$body\n提前 ${leadMin} 分钟提醒，记得出发。"),
                )
                .build()
            post(ctx, NOTIF_ID_CLASS, notif)
        }

        fun postLaborNew(ctx: Context, fresh: List<LaborActivity>) {
            ensureChannels(ctx)
            // Tapping the notice opens LaborClubActivity. NEW_TASK is set because the intent is
            // started from outside an activity.
            val intent = Intent(ctx, LaborClubActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pi = PendingIntent.getActivity(
                ctx, NOTIF_ID_LABOR, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // At most three activities are listed. A non-blank sign-up start is cut to its first
            // 16 characters, and a blank one adds nothing. With five fresh items, you get three
            // lines plus a closing line giving the total of 5.
            val lines = fresh.take(3).map { a ->
                val sign = a.signUpStartAt.takeIf { it.isNotBlank() }?.let { "（报名 ${it.take(16)}）" } ?: ""
                "· ${a.title}$sign"
            }
            val more = if (fresh.size > 3) "\n…等共 ${fresh.size} 个新活动" else ""
            // fresh must be non-empty, because first() throws on an empty list.
            val body = if (fresh.size == 1) {
                "${fresh.first().title} 开放报名，点开可加入定时抢"
            } else {
                "${fresh.first().title} 等 ${fresh.size} 个新活动，点开可加入定时抢"
            }
            val notif = NotificationCompat.Builder(ctx, CHANNEL_LABOR)
                .setSmallIcon(R.drawable.ic_labor_clock)
                .setContentTitle("劳动俱乐部上新")
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText((lines + more).joinToString("\n")))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            post(ctx, NOTIF_ID_LABOR, notif)
        }

        /**
         * Posts on the class channel with its own id, so it does not replace a real class
         * reminder.
         */
        fun postTest(ctx: Context) {
            ensureChannels(ctx)
            val intent = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pi = PendingIntent.getActivity(
                ctx, NOTIF_ID_TEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notif = NotificationCompat.Builder(ctx, CHANNEL_CLASS)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle("测试通知")
                .setContentText("通知通道正常，上课提醒与劳动上新会从这里送达")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            post(ctx, NOTIF_ID_TEST, notif)
        }

        /**
         * Shared by the class reminder. The tap intent uses request code 20_303 with
         * FLAG_UPDATE_CURRENT, so each post refreshes the same PendingIntent to MainActivity.
         */
        private fun builder(ctx: Context, channel: String, title: String, body: String) =
            NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(
                    PendingIntent.getActivity(
                        ctx, 20_303,
                        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )

        /**
         * Every notify goes through here. Lint's permission warning is suppressed because
         * notificationsEnabled is checked first. A failed notify is logged, not thrown.
         */
        @android.annotation.SuppressLint("MissingPermission")
        private fun post(ctx: Context, id: Int, n: Notification) {
            if (!notificationsEnabled(ctx)) {
                Log.w(TAG, "无通知权限，跳过通知 id=$id")
                return
            }
            try { NotificationManagerCompat.from(ctx).notify(id, n) }
            catch (e: Exception) { Log.w(TAG, "通知发送失败 id=$id: ${e.message}") }
        }
    }
}
