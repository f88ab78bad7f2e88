/*
 * Keeps a silent, ongoing foreground notification alive while a grab plan is armed and waiting.
 * ensure picks the earliest armed, still-future plan for the current student from the two plan
 * stores. Within GUARD_LEAD_MS of that grab time it starts the service directly; earlier, it
 * schedules a broadcast alarm to GuardReceiver for that moment; with no plan it cancels the alarm
 * and stops the service. Once started, the service goes foreground with placeholder text. tick
 * then re-checks the earliest plan every TICK_MS, rewrites the countdown, and stops the service
 * when no plan is left.
 */
package com.peldalia.qiangke.grab

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.ui.grab.GrabPlanActivity
import com.peldalia.qiangke.ui.services.LaborGrabPlanActivity
import com.peldalia.qiangke.util.GrabPlanStore
import com.peldalia.qiangke.util.LaborGrabStore
import com.peldalia.qiangke.util.LoginPrefs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 定时抢守护：布阵期间的**轻量常驻前台服务**。
 *
 * 前台服务带持久通知，比单纯依赖闹钟更不容易被系统清理。
 * 开抢前 [GUARD_LEAD_MS] 以内由 [ensure] 直接拉起；更早时由前置闹钟（投递给 [GuardReceiver]）到点拉起。
 * - 通知显示最早一个布阵计划的开抢时刻与倒计时，点通知回到对应计划页；
 * - 没有生效中的计划时自行停服。
 *
 * onStartCommand 返回 START_NOT_STICKY：被系统杀掉不自动重建。
 */
class GuardService : Service() {

    /**
     * Main-looper handler that carries the self-reposting tick; onDestroy clears all of its
     * callbacks so no tick runs after the service is gone.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel must exist before startForeground posts on it, because the notification is
        // built with CHANNEL_ID.
        createChannel()
        // 先以占位文案进入前台，随后由 tick 刷新为具体计划
        startForeground(
            NOTIF_ID,
            buildNotification(
                "定时抢守护中",
                "正在核对布阵…"
            )
        )
        // tick may stop the service at once when nothing is armed, but startForeground has already
        // been called, which a service launched through startForegroundService requires.
        tick()
        // 被系统杀掉不自动重建
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** 刷新通知倒计时；无生效计划则停服。每 [TICK_MS] 重新校验一次当前开启的计划 */
    private fun tick() {
        // The plan is re-read on every tick, so disarming a plan or passing its grab time ends the
        // service within one TICK_MS.
        val target = earliestArmed(this) ?: run {
            // 没开启的计划，移除前台通知，停止服务
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        updateNotification(
            target.label + "守护中 · " + FMT.format(Date(target.grabAt)) + " 开抢",
            "距开抢 " + countdown(target.grabAt - System.currentTimeMillis()) +
                "，保持本通知可降低定时任务被系统清理的风险",
            target
        )
        handler.postDelayed({ tick() }, TICK_MS)
    }
    /** 计算倒计时，已过期则为 00:00:00 */
    private fun countdown(remainMs: Long): String {
        // Example: remainMs 3_725_400 gives s = 3725, formatted as "01:02:05"; a negative
        // remainder is clamped to 0.
        val s = (remainMs / 1000).coerceAtLeast(0)
        return "%02d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
    }

    private fun createChannel() {
        // 取不到通知服务则直接返回
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only on the first call; later calls find it and do nothing.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            // IMPORTANCE_LOW：常驻不打扰（无声）
            val ch = NotificationChannel(CHANNEL_ID, "定时抢守护", NotificationManager.IMPORTANCE_LOW).apply {
                description = "布阵期间的保活守护通知，降低定时任务被系统清理的概率"
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so each
     * refresh points the tap at whichever plan is currently earliest.
     */
    private fun contentIntent(target: GuardTarget): PendingIntent = PendingIntent.getActivity(
        this, RC_GUARD_CONTENT,
        target.openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * setOnlyAlertOnce keeps the 30-second refreshes from alerting again, and setOngoing keeps the
     * notification from being swiped away.
     */
    private fun buildNotification(title: String, text: String, target: GuardTarget? = null): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tip)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        // 点通知回对应计划页
        if (target != null) {
            builder.setContentIntent(contentIntent(target))
        }
        return builder.build()
    }

    private fun updateNotification(title: String, text: String, target: GuardTarget?) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // A failed notify only skips that refresh; the tick chain keeps running.
        try {
            nm.notify(NOTIF_ID, buildNotification(title, text, target))
        } catch (e: Exception) {
            // 通知权限被关：服务照常运行，仅记日志
            Log.w(TAG, "守护通知更新失败（可能无通知权限）: ${e.message}")
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "QiangKe-Guard"

        private const val CHANNEL_ID = "grab_guard"

        private const val NOTIF_ID = 20264

        private const val RC_GUARD_ALARM = 20321

        private const val RC_GUARD_CONTENT = 20323

        /** 守护通知刷新间隔 */
        private const val TICK_MS = 30_000L

        /** 守护提前量：开抢前 6 小时起拉起守护服务 */
        const val GUARD_LEAD_MS = 21_600_000L

        /**
         * Shared formatter, used only from tick on the main looper.
         */
        private val FMT = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

        /**
         * 按最早的布阵计划决定守护：距开抢 [GUARD_LEAD_MS] 以内直接拉起守护服务，
         * 更早则排前置闹钟；无生效计划则取消前置闹钟并停服。
         */
        fun ensure(ctx: Context) {
            // 查找出最早要抢课的计划
            val target = earliestArmed(ctx)
            val alarm = ctx.getSystemService(AlarmManager::class.java)
            // 未开启任何计划：取消前置闹钟，停掉守护服务（若在运行）
            if (target == null) {
                if (alarm != null) alarm.cancel(guardPendingIntent(ctx))
                runCatching { ctx.stopService(Intent(ctx, GuardService::class.java)) }
                return
            }
            // triggerAt: 守护启动时刻
            val triggerAt = target.grabAt - GUARD_LEAD_MS
            val now = System.currentTimeMillis()

            if (now >= triggerAt) {
                // An early alarm that was already scheduled is cancelled, because the service is
                // being started directly instead.
                if (alarm != null) alarm.cancel(guardPendingIntent(ctx))
                val start = runCatching {
                    ContextCompat.startForegroundService(ctx, Intent(ctx, GuardService::class.java))
                }
                start.exceptionOrNull()?.let {
                    Log.w(TAG, "守护服务启动失败（后台启动受限，跳过守护不影响主闹钟）: ${it.message}")
                }
            } else {
                scheduleGuardAlarm(ctx, triggerAt)
            }
        }

        /** 前置闹钟：开抢前 [GUARD_LEAD_MS] 到点拉起守护服务 */
        private fun scheduleGuardAlarm(ctx: Context, atEpochMs: Long) {
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            val pi = guardPendingIntent(ctx)
            // 精确闹钟到点拉服务：被禁用时退回非精确
            runCatching {
                // On API 31+, when exact alarms are not allowed, the inexact while-idle alarm is
                // used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atEpochMs, pi)
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atEpochMs, pi)
                }
            }.onFailure {
                // 排定失败：再以非精确闹钟兜底一次
               runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atEpochMs, pi) }
                // The warning is logged even when the inexact fallback succeeds.
                Log.w(TAG, "守护前置闹钟排定失败: ${it.message}")
            }
        }

        /**
         * The fixed request code, component and action make every schedule overwrite the same
         * alarm, and let cancel match it.
         */
        private fun guardPendingIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
            ctx, RC_GUARD_ALARM,
            Intent(ctx, GuardReceiver::class.java).setAction("com.peldalia.qiangke.action.GRAB_GUARD_START"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        /**
         * 当前账号下已布阵且尚未到开抢时刻的计划中，开抢最早的一个；没有则为 null
         */
        private fun earliestArmed(ctx: Context): GuardTarget? {
            // The in-memory student id is used first, then the saved login; a blank id means no
            // plan.
            val sid = CourseRepository.currentStudentId.ifBlank { LoginPrefs.load(ctx).studentId }
            if (sid.isBlank()) return null
            val now = System.currentTimeMillis()
            // Each store gives at most one candidate; minByOrNull returns null when both are
            // absent.
            return listOfNotNull(
                if (GrabPlanStore.armed(ctx, sid) && GrabPlanStore.grabAt(ctx, sid) > now)
                    GuardTarget(GrabPlanStore.grabAt(ctx, sid), "教务抢课", Intent(ctx, GrabPlanActivity::class.java))
                else null,
                if (LaborGrabStore.armed(ctx, sid) && LaborGrabStore.grabAt(ctx, sid) > now)
                    GuardTarget(LaborGrabStore.grabAt(ctx, sid), "劳动抢课", Intent(ctx, LaborGrabPlanActivity::class.java))
                else null
            ).minByOrNull { it.grabAt }
        }
    }
}
