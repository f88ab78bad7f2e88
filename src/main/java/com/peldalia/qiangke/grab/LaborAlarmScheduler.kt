/*
 * Schedules a user-visible alarm clock through AlarmManager.setAlarmClock that fires a broadcast
 * to LaborAlarmReceiver at a given epoch time, and can cancel it. schedule and cancel both build
 * the broadcast PendingIntent through pendingIntent with the same request code, action and flags,
 * so cancel matches what schedule registered, and a later schedule replaces the earlier alarm.
 */
package com.peldalia.qiangke.grab

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.peldalia.qiangke.ui.MainActivity

/**
 * 劳动抢用户级闹钟排期器：通过 AlarmClock 排定，到点拉起 LaborAlarmReceiver。
 */
object LaborAlarmScheduler {

    private const val TAG = "QiangKe-LaborAlarm"
    /**
     * Shared by schedule and cancel; changing it would leave an already registered alarm
     * impossible to cancel from here.
     */
    private const val REQUEST_CODE = 20271

    /** @return true=已排期，false=未排期(时间已过/拿不到AlarmManager/排定异常) */
    fun schedule(ctx: Context, atEpochMs: Long): Boolean {
        // A time equal to or before now is rejected, e.g. now=1000 and at=1000 returns false.
        if (atEpochMs <= System.currentTimeMillis()) return false
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return false
        return try {
            // This activity intent is what the system opens when the user taps the alarm clock
            // info; it uses its own request code, separate from the broadcast's.
            val showIntent = PendingIntent.getActivity(
                ctx, 20272,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            am.setAlarmClock(AlarmManager.AlarmClockInfo(atEpochMs, showIntent), pendingIntent(ctx))
            Log.i(TAG, "劳动抢用户级闹钟已排定: $atEpochMs")
            true
        } catch (e: Exception) {
            Log.w(TAG, "排定劳动抢闹钟失败: ${e.message}")
            false
        }
    }

    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        am.cancel(pendingIntent(ctx))
    }

    private fun pendingIntent(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, REQUEST_CODE,
            Intent(ctx, LaborAlarmReceiver::class.java)
                .setAction("com.peldalia.qiangke.action.LABOR_GRAB_FIRE"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
}
