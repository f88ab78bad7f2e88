/*
 * Fires five minutes before a labor grab. On a worker thread held open by goAsync, it resolves the
 * student, checks that the labor plan is armed, counts enabled items and restores the session
 * within 30 seconds. It then writes the verdict to LaborGrabLogStore and posts one notification
 * that opens LaborGrabPlanActivity. scheduleFor and cancel share one PendingIntent, so a new
 * schedule replaces the previous alarm.
 */
package com.peldalia.qiangke.grab

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.prepSession
import com.peldalia.qiangke.ui.services.LaborGrabPlanActivity
import com.peldalia.qiangke.util.LaborGrabLogStore
import com.peldalia.qiangke.util.LaborGrabStore
import com.peldalia.qiangke.util.LoginPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 劳动定时抢·开抢前预检：开抢前 5 分钟确认计划与劳动平台会话，结果发一条通知（开抢时由 [LaborGrabService] 撤掉）。
 */
class LaborPrecheckReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PRECHECK) return
        val pending = goAsync()
        // Uses a plain thread rather than a coroutine scope; pending.finish in the finally block
        // releases the broadcast on success and on failure.
        Thread {
            try {
                runCheck(context.applicationContext)
            } catch (e: Exception) {
                Log.w(TAG, "劳动抢预检异常: ${e.message}")
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun runCheck(ctx: Context) {
        val sid = CourseRepository.currentStudentId.ifBlank { LoginPrefs.load(ctx).studentId }
        // An unknown student or a disarmed plan ends silently, with no log entry and no
        // notification.
        if (sid.isBlank() || !LaborGrabStore.armed(ctx, sid)) return
        val at = LaborGrabStore.grabAt(ctx, sid)
        val count = LaborGrabStore.items(ctx, sid).count { it.enabled }
        // An empty plan skips the session step. Otherwise the outcome is a timeout (null), a
        // failed prep with its reason, or success, and problem stays null only on success.
        val problem = if (count == 0) "计划为空，到点不会报名任何活动" else {
            // runBlocking ties the suspending prepSession to this background thread for at most 30
            // seconds.
            val prep = runBlocking { withTimeoutOrNull(30_000) { prepSession(ctx) } }
            if (prep == null) "会话恢复超时" else if (prep.ok) null else prep.reason
        }
        val title = if (problem == null) "劳动定时抢预检通过" else "劳动定时抢预检未通过"
        // On success, the text carries the enabled count and the grab time as HH:mm; for example,
        // 3 items give a line naming 3 activities and that time.
        val text = problem ?: "会话就绪，$count 项活动将于 ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(at))} 开抢"
        // The log entry is written before the notification step, so it is kept even when the
        // service lookup returns null or posting fails.
        LaborGrabLogStore.append(ctx, sid, "LOG", "$title：$text", grabAt = at)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        try {
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "劳动定时抢预检", NotificationManager.IMPORTANCE_DEFAULT))
            }
            // NOTIF_ID doubles as the activity request code, which differs from the REQUEST_CODE
            // used for the alarm broadcast.
            val open = PendingIntent.getActivity(
                ctx, NOTIF_ID,
                Intent(ctx, LaborGrabPlanActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            nm.notify(NOTIF_ID, NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_bolt)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(open)
                .build())
        } catch (e: Exception) {
            Log.w(TAG, "预检通知发送失败（可能无通知权限）: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "QiangKe-LaborPrecheck"
        const val ACTION_PRECHECK = "com.peldalia.qiangke.action.LABOR_PRECHECK"
        private const val CHANNEL_ID = "labor_grab_precheck"
        private const val REQUEST_CODE = 20291
        private const val NOTIF_ID = 20292
        /** 开抢前多久预检 */
        private const val LEAD_MS = 5 * 60 * 1000L

        /** 在开抢前 [LEAD_MS] 排一次预检；已不足提前量时不排。 */
        fun scheduleFor(ctx: Context, grabAtMs: Long) {
            // A check time that has already passed only skips scheduling and leaves any earlier
            // alarm in place. The exact-alarm call is wrapped because the platform can refuse it.
            val at = grabAtMs - LEAD_MS
            if (at <= System.currentTimeMillis()) return
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent(ctx))
            } catch (e: Exception) {
                Log.w(TAG, "排定劳动抢预检失败: ${e.message}")
            }
        }

        fun cancel(ctx: Context) {
            ctx.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent(ctx))
        }

        /**
         * A fixed request code with FLAG_UPDATE_CURRENT gives one alarm slot shared by scheduleFor
         * and cancel.
         */
        private fun pendingIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
            ctx, REQUEST_CODE,
            Intent(ctx, LaborPrecheckReceiver::class.java).setAction(ACTION_PRECHECK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
