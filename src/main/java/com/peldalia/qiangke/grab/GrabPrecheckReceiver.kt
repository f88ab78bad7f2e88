/*
 * Handles an alarm set LEAD_MS before the grab time. goAsync keeps the broadcast alive while a
 * coroutine on a shared IO scope resolves the student and checks that the plan is armed and has
 * enabled courses. It then warms the academic session for at most 30 seconds and checks the
 * enabled courses against the pool. The result is posted as one notification that opens
 * GrabPlanActivity. scheduleFor and cancel build the same PendingIntent, so a new schedule
 * replaces the old alarm and cancel removes it.
 */
package com.peldalia.qiangke.grab

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.GrabPlanExecutor
import com.peldalia.qiangke.ui.grab.GrabPlanActivity
import com.peldalia.qiangke.util.GrabPlanStore
import com.peldalia.qiangke.util.LoginPrefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 抢前检查：开抢前 [LEAD_MS] 预热教务会话，并逐门查询志愿在选课池中的状态，结果发一条通知。
 * 由布阵 / 恢复布阵 / 开机恢复时 [scheduleFor] 排定，撤防时 [cancel]。
 */
class GrabPrecheckReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PRECHECK) return
        val app = context.applicationContext
        // goAsync keeps the receiver alive past onReceive. The finish call in the finally block
        // releases it whether the check succeeds or throws.
        val pending = goAsync()
        scope.launch {
            try {
                runPrecheck(app)
            } catch (e: Exception) {
                Log.w(TAG, "抢前检查异常: ${e.message}")
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun runPrecheck(ctx: Context) {
        // The in-memory ID takes priority. When it is empty, as after a process restart, the saved
        // login is used and then copied back below for the repository calls.
        val sid = CourseRepository.currentStudentId.ifBlank { LoginPrefs.load(ctx).studentId }
        // 已撤防或计划为空：不检查
        if (sid.isBlank() || !GrabPlanStore.armed(ctx, sid)) return
        if (CourseRepository.currentStudentId.isBlank()) CourseRepository.currentStudentId = sid
        val ids = GrabPlanStore.items(ctx, sid).filter { it.enabled }.map { it.courseId }
        if (ids.isEmpty()) return
        // Demo mode skips the network entirely. Otherwise a timeout yields null, which counts as
        // failure just like a false result.
        val sessionOk = CourseRepository.isDemoMode ||
            withTimeoutOrNull(SESSION_TIMEOUT_MS) { GrabPlanExecutor.ensureSession(ctx) } == true
        val text = if (sessionOk) {
            // If precheckSummary is still blank after precheckCart, the general readiness text is
            // shown instead.
            CourseRepository.precheckCart(ids)
            CourseRepository.precheckSummary.value.ifBlank { CourseRepository.grabReadinessText() }
        } else {
            "会话预热失败，开抢时将再次尝试自动登录；建议打开 App 检查登录状态"
        }
        notify(ctx, if (sessionOk) "抢前检查完成" else "抢前检查：会话未就绪", text)
    }

    private fun notify(ctx: Context, title: String, text: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        try {
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "抢前检查", NotificationManager.IMPORTANCE_DEFAULT).apply {
                        description = "开抢前的会话预热与选课池检查结果"
                    }
                )
            }
            val open = PendingIntent.getActivity(
                ctx, REQUEST_CODE + 2,
                Intent(ctx, GrabPlanActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            nm.notify(NOTIF_ID, NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_tip)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(open)
                .build())
        } catch (e: Exception) {
            Log.w(TAG, "抢前检查通知失败（可能无通知权限）: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "QiangKe-Precheck"
        const val ACTION_PRECHECK = "com.peldalia.qiangke.action.GRAB_PRECHECK"
        private const val REQUEST_CODE = 20281
        /** 抢前检查通知；开抢时 [GrabRunnerService] 撤掉它 */
        const val NOTIF_ID = 20282
        private const val CHANNEL_ID = "grab_precheck"
        /** 开抢前 5 分钟检查 */
        const val LEAD_MS = 5 * 60_000L
        private const val SESSION_TIMEOUT_MS = 30_000L

        /**
         * This scope is shared by all receiver instances, and its SupervisorJob keeps one failed
         * check from cancelling later ones.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** 排定开抢前的检查闹钟；检查时刻已过则不排。 */
        fun scheduleFor(ctx: Context, epochMs: Long) {
            // For example, a grab at 12:00:00 puts the check at 11:55:00. If that moment has
            // already passed, any earlier alarm is cancelled instead of firing late.
            val at = epochMs - LEAD_MS
            if (at <= System.currentTimeMillis()) {
                cancel(ctx)
                return
            }
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            val pi = pendingIntent(ctx)
            runCatching {
                // On Android 12 and later without exact-alarm permission, the inexact variant is
                // used, so the check may fire somewhat later. runCatching only logs a failure to
                // schedule.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                }
            }.onFailure { Log.w(TAG, "抢前检查闹钟排定失败: ${it.message}") }
        }

        fun cancel(ctx: Context) {
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            am.cancel(pendingIntent(ctx))
        }

        /**
         * A fixed request code with FLAG_UPDATE_CURRENT gives one alarm slot, so rescheduling
         * overwrites it and cancel matches it.
         */
        private fun pendingIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
            ctx, REQUEST_CODE,
            Intent(ctx, GrabPrecheckReceiver::class.java).setAction(ACTION_PRECHECK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
