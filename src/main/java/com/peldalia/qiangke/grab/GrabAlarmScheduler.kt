/*
 * Schedules the grab alarm through AlarmManager.setAlarmClock as a user-visible alarm. It cancels
 * that alarm by rebuilding the same broadcast PendingIntent aimed at GrabAlarmReceiver with
 * ACTION_FIRE.
 */
package com.peldalia.qiangke.grab

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import com.peldalia.qiangke.ui.MainActivity

/**
 * 用 setAlarmClock 排定抢课闹钟，触发时向 [GrabAlarmReceiver] 发 [GrabAlarmReceiver.ACTION_FIRE]。
 * schedule 返回 true 表示已排定。
 */
object GrabAlarmScheduler {
    private const val TAG = "QiangKe-Alarm"
    /**
     * The fire broadcast uses this code and the status-bar activity intent uses this plus one, so
     * the two PendingIntents never replace each other.
     */
    private const val REQUEST_CODE = 20261

    fun schedule(ctx: Context, atEpochMs: Long): Boolean {
        // A time not in the future is refused with false, as is a missing AlarmManager or any
        // exception while scheduling.
        if (atEpochMs <= System.currentTimeMillis()) return false
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return false
        return try {
            // 点击状态栏闹钟信息时打开 MainActivity。
            val showIntent = PendingIntent.getActivity(
                ctx, REQUEST_CODE + 1,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Because the operation PendingIntent is always the same, a new schedule replaces any
            // earlier pending alarm rather than adding a second.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(atEpochMs, showIntent), pendingIntent(ctx))
            Log.i(TAG, "用户级闹钟已排定: $atEpochMs")
            true
        } catch (e: Exception) {
            Log.w(TAG, "排定闹钟失败: ${e.message}")
            false
        }
    }

    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Cancels only because pendingIntent rebuilds the same component, action and request code
        // that schedule used.
        am.cancel(pendingIntent(ctx))
    }

    private fun pendingIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, GrabAlarmReceiver::class.java)
            .setAction(GrabAlarmReceiver.ACTION_FIRE)
        return PendingIntent.getBroadcast(
            ctx, REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
