/*
 * Starts the grab foreground service when the scheduled alarm fires, and after a reboot reconciles
 * the stored grab plan for the current student id. The fire path stamps a last-fire time in
 * GrabPlanStore before starting GrabRunnerService. The boot path reads armed, grabAt and that
 * last-fire time to choose one of four outcomes: re-arm, run once late, or disarm with or without
 * a missed mark. The last-fire stamp is what lets a later boot tell a fired alarm from a lost one.
 */
package com.peldalia.qiangke.grab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.util.GrabPlanStore
import com.peldalia.qiangke.util.LoginPrefs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 闹钟触发后启动抢课前台服务；同时处理“开机后恢复闹钟”。
 *
 * 开机恢复时：
 *  - grabAt 未到：重排 AlarmClock、重排 [GrabPrecheckReceiver.scheduleFor]、拉起保活守护（[GuardService.ensure]）；
 *  - grabAt 已过但在补抢窗内且闹钟未触发过：立即补抢一轮；
 *  - grabAt 已过且闹钟已触发过：只关闭布阵；
 *  - grabAt 已过且超出补抢窗：关闭布阵并记错过标记（[GrabPlanStore.setMissedAt]）。
 *
 * 学号优先取 [CourseRepository.currentStudentId]，为空时由 [LoginPrefs] 兜底，仍为空则放弃恢复。
 */
class GrabAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_FIRE -> {
                Log.i(TAG, "闹钟触发，启动抢课服务")
                // 记 lastFire，供开机恢复判断“这一槽到底 fire 过没有”。
                runCatching {
                    val sid = sid(context)
                    if (sid.isNotBlank()) GrabPlanStore.setLastFireMs(context, sid, System.currentTimeMillis())
                }
                ContextCompat.startForegroundService(context, Intent(context, GrabRunnerService::class.java))
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                val sid = sid(context)
                // Without a student id there is no plan to read, so nothing is restored.
                if (sid.isBlank()) return
                val armed = GrabPlanStore.armed(context, sid)
                val grabAt = GrabPlanStore.grabAt(context, sid)
                val now = System.currentTimeMillis()
                // Future slot: AlarmManager alarms do not survive a reboot, so the alarm clock,
                // the precheck and the guard are all set up again.
                if (armed && grabAt > now) {
                    GrabAlarmScheduler.schedule(context, grabAt)
                    GrabPrecheckReceiver.scheduleFor(context, grabAt)
                    // 一并拉起保活守护
                    GuardService.ensure(context)
                    Log.i(TAG, "开机后恢复布阵闹钟: $grabAt")
                } else if (armed && grabAt > 0 && now - grabAt <= BOOT_CATCHUP_MS
                    && !firedNear(context, sid, grabAt)) {
                    // grabAt 已过但仍在补抢窗内 + lastFire 不紧邻 → 闹钟没触发过，立即拉起前台服务补抢一轮。
                    GrabPlanStore.setArmed(context, sid, false)
                    // Example: grabAt 08:00, boot 08:05, no stamp gives a 5-minute lag within the
                    // 10-minute window, so one late run starts. A grabAt equal to now also lands
                    // here with lag 0. Armed is cleared first so a further boot cannot start it
                    // again, while grabAt is left unchanged.
                    Log.i(TAG, "开机检测到布阵(${fmt(grabAt)})闹钟丢失，自动补抢")
                    ContextCompat.startForegroundService(context, Intent(context, GrabRunnerService::class.java))
                } else if (armed && grabAt > 0 && firedNear(context, sid, grabAt)) {
                    // grabAt 已过 + lastFire 紧邻 → 闹钟实际 fire 过。
                    // 只关 armed + 清 grabAt，不动 lastFire（它是“闹钟触发过”事实），防一次布阵跨两次开机双补跑。
                    GrabPlanStore.setArmed(context, sid, false)
                    // Example: grabAt 08:00 with a stamp at 08:00:02 is within ten minutes, so the
                    // slot ran. The catch-up branch's own firedNear test keeps such a slot out of
                    // that branch.
                    GrabPlanStore.setGrabAt(context, sid, 0L)
                    Log.i(TAG, "开机检测到布阵(${fmt(grabAt)})闹钟已触发过，不重复补跑")
                } else if (armed && grabAt > 0) {
                    // grabAt 已过 + 超出补抢窗 → 关闭布阵 + 记错过标记。
                    GrabPlanStore.setArmed(context, sid, false)
                    GrabPlanStore.setGrabAt(context, sid, 0L)
                    // Example: grabAt 08:00, boot 08:15, no nearby stamp gives a 15-minute lag,
                    // past the window.
                    GrabPlanStore.setMissedAt(context, sid, grabAt)
                    Log.i(TAG, "开机检测到布阵(${fmt(grabAt)})已错过且超出补抢窗，记错过标记")
                } else {
                    // Also covers a plan that is not armed, or is armed with grabAt 0.
                    Log.i(TAG, "开机：未布阵（grabAt=$grabAt armed=$armed），不排闹钟")
                }
            }
        }
    }

    /** 存的 lastFire 是否与已过的 grabAt 相差不超过 [FIRE_MATCH_WINDOW_MS]，即该槽的闹钟是否触发过。 */
    private fun firedNear(context: Context, sid: String, at: Long): Boolean {
        // A stored value of 0 or less means no fire was recorded, so the match fails whatever
        // grabAt is. The window is symmetric, so a stamp up to ten minutes before grabAt also
        // counts.
        val lf = GrabPlanStore.lastFireMs(context, sid)
        return lf > 0 && kotlin.math.abs(lf - at) <= FIRE_MATCH_WINDOW_MS
    }

    private fun sid(context: Context): String {
        // The in-memory id wins; the stored login id is used only when it is blank.
        val memory = CourseRepository.currentStudentId
        if (memory.isNotBlank()) return memory
        return LoginPrefs.load(context).studentId   // 内存中无学号时从登录偏好读取
    }

    /**
     * Uses the device locale and default time zone, and only feeds log lines.
     */
    private fun fmt(epochMs: Long): String =
        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(epochMs))

    companion object {
        private const val TAG = "QiangKe-Alarm"
        // Must equal the action set on GrabAlarmScheduler's broadcast intent, since onReceive
        // dispatches on it.
        const val ACTION_FIRE = "com.peldalia.qiangke.action.GRAB_FIRE"
        /** lastFire 与 grabAt 的对账容差 */
        private const val FIRE_MATCH_WINDOW_MS = 10L * 60_000L
        /** 开机恢复时 grabAt 已过仍允许补抢的最大滞后 */
        private const val BOOT_CATCHUP_MS = 10L * 60_000L
    }
}
