/*
 * Responds to two broadcasts: device boot and the labor grab alarm. On boot it reads the current
 * student's labor plan and takes one branch. A plan still in the future has its alarm, precheck
 * and guard scheduled again. A plan whose alarm was missed within BOOT_CATCHUP_MS, with no fire or
 * run log near the grab time, is run now. A plan that already fired is cleared. A plan past the
 * window is cleared or kept, depending on LaborGrabExecutor. On ACTION_FIRE the receiver logs the
 * trigger and starts LaborGrabService in the foreground.
 */
package com.peldalia.qiangke.grab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.LaborGrabExecutor
import com.peldalia.qiangke.util.LaborGrabLogStore
import com.peldalia.qiangke.util.LaborGrabStore
import com.peldalia.qiangke.util.LoginPrefs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * 劳动抢课·闹钟接收器：开机后恢复 / 补抢 / 清理布阵，以及闹钟触发时拉起 [LaborGrabService]。
 */
class LaborAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                val sid = sid(context)
                // Without a student id no plan can be looked up.
                if (sid.isBlank()) return
                val armed = LaborGrabStore.armed(context, sid)
                val at = LaborGrabStore.grabAt(context, sid)
                val now = System.currentTimeMillis()
                // Example: grab time 10:00. Booting at 10:05 with no ALARM_FIRED or RUN_START log
                // within ±10 minutes runs the catch-up; booting at 10:15 falls through to the
                // past-window branch.
                if (armed && at > now) {
                    // 尚未开抢：重排闹钟 / 预检 / 守护
                    LaborAlarmScheduler.schedule(context, at)
                    LaborPrecheckReceiver.scheduleFor(context, at)
                    GuardService.ensure(context)
                    LaborGrabLogStore.append(context, sid, "BOOT_REARM",
                        "开机后恢复布阵闹钟：${fmt(at)}", grabAt = at)
                    Log.i("QiangKe-LaborAlarm", "开机后恢复劳动抢布阵闹钟: $at")
                } else if (armed && at > 0 && now - at <= BOOT_CATCHUP_MS &&
                    !firedNear(context, sid, at)) {
                    // 刚过开抢时刻且无触发日志：闹钟丢失，先撤布阵再直接拉起执行服务补抢
                    LaborGrabStore.setArmed(context, sid, false)
                    LaborGrabLogStore.append(context, sid, "CATCHUP_RUN",
                        "开机检测到布阵(${fmt(at)})闹钟丢失，自动补抢", grabAt = at)
                    Log.i("QiangKe-LaborAlarm", "开机检测到布阵($at)闹钟丢失，自动补抢")
                    // Only armed is cleared and grabAt is kept, so a later boot takes the
                    // not-armed branch instead of running again.
                    ContextCompat.startForegroundService(context, Intent(context, LaborGrabService::class.java))
                } else if (armed && at > 0 && firedNear(context, sid, at)) {
                    // 已触发过：清掉布阵，不重复补跑
                    LaborGrabStore.setArmed(context, sid, false)
                    // grabAt is also reset to 0, so the at > 0 branches cannot match on later
                    // boots.
                    LaborGrabStore.setGrabAt(context, sid, 0L)
                    LaborGrabLogStore.append(context, sid, "BOOT_CLEAR",
                        "开机检测到布阵(${fmt(at)})闹钟已触发过，不重复补跑", grabAt = at)
                    Log.i("QiangKe-LaborAlarm", "开机检测到布阵($at)闹钟已触发过，不重复补跑")
                } else if (armed && at > 0) {
                    // 已超出补抢窗口：不补跑；执行器未标记待判定时清掉布阵
                    val pending = LaborGrabExecutor.detectMissedOnBoot(context)
                    // When the executor reports pending, the plan stays armed with its old grabAt,
                    // so the next boot reaches this branch again.
                    if (!pending) {
                        LaborGrabStore.setGrabAt(context, sid, 0L)
                        LaborGrabStore.setArmed(context, sid, false)
                    }
                    LaborGrabLogStore.append(context, sid, "BOOT_CLEAR",
                        "开机时布阵时间已过" + if (pending) "，待下次启动判定" else "", grabAt = at)
                } else {
                    // 未布阵：仅日志
                    Log.i("QiangKe-LaborAlarm", "开机：未布阵（grabAt=$at armed=$armed），不排闹钟")
                }
            }
            // 劳动抢闹钟触发：记日志并拉起执行服务
            ACTION_FIRE -> {
                Log.i("QiangKe-LaborAlarm", "劳动抢闹钟触发，启动执行服务")
                // runCatching covers only the logging, so the execution service is still started
                // if logging throws.
                runCatching {
                    val sid = sid(context); LaborGrabLogStore.append(context, sid, "ALARM_FIRED",
                        "闹钟触发，拉起执行服务", grabAt = LaborGrabStore.grabAt(context, sid)) }
                ContextCompat.startForegroundService(context, Intent(context, LaborGrabService::class.java))
            }
        }
    }
    /**
     * 日志中是否有距 [at] 不超过 [FIRE_MATCH_WINDOW_MS] 的闹钟触发或执行开始记录
     */
    private fun firedNear(context: Context, sid: String, at: Long): Boolean =
        LaborGrabLogStore.logs(context, sid).any {
            (it.type == "ALARM_FIRED" || it.type == "RUN_START")
                    && abs(it.ts - at) <= FIRE_MATCH_WINDOW_MS
        }

    private fun fmt(epochMs: Long): String =
        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(epochMs))

    /**
     * Same lookup as GuardService: the in-memory id first, then the saved login.
     */
    private fun sid(context: Context): String = CourseRepository.currentStudentId.ifBlank { LoginPrefs.load(context).studentId }

    /**
     * Both windows are 10 minutes. The fire-match window counts logs on either side of the grab
     * time, while the catch-up window only looks forward from it.
     */
    companion object {
        /** 劳动抢课闹钟触发广播 action */
        const val ACTION_FIRE = "com.peldalia.qiangke.action.LABOR_GRAB_FIRE"
        /** 开机补抢宽限：开抢时刻后此时长内未触发 → 视为闹钟丢失，补跑执行服务 */
        private const val BOOT_CATCHUP_MS = 10 * 60 * 1000L
        /** firedNear 判定触发日志与开抢时刻的匹配窗口（±10 分钟） */
        private const val FIRE_MATCH_WINDOW_MS = 10 * 60 * 1000L
    }
}
