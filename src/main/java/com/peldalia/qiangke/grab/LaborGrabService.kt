/*
 * A foreground service that drives a labor grab run and mirrors LaborGrabExecutor's state into
 * notifications. onStartCommand posts a placeholder foreground notification and starts the
 * executor for alarm triggers. It then collects the executor's state flow until a terminal phase,
 * rewriting the ongoing notification for each phase. On DONE, CANCELLED or FAILED it posts a
 * separate result notification with per-activity outcomes, then after 10 s tries
 * GuardService.ensure and stops itself. All coroutines run in one Main-dispatcher scope that
 * onDestroy cancels.
 */
package com.peldalia.qiangke.grab

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.LaborGrabExecutor
import com.peldalia.qiangke.ui.services.LaborGrabPlanActivity
import com.peldalia.qiangke.util.LaborGrabStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.takeWhile

/**
 * 劳动抢前台服务。
 * 前台通知播报执行进度（摘要/阶段），结果通知保留信息栏（含每张动的结果明细）。
 */
class LaborGrabService : Service() {

    companion object {
        private const val CHANNEL_ID = "labor_grab_plan"     // 前台进度（低重要性静默）
        private const val NOTIF_ID = 20272                  // 前台进度通知
        private const val RESULT_CHANNEL_ID = "labor_grab_result"// 结果通知（默认重要性）
        private const val NOTIF_RESULT_ID = 20273           // 结果通知
        const val EXTRA_TRIGGER = "trigger"
        const val TRIGGER_MANUAL = "manual"
        /**
         * Builds a new formatter on each call and renders the time as local HH:mm:ss.
         */
        private fun fmt(t: Long) = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(t))
    }

    /**
     * SupervisorJob keeps one failed child, such as the delayed exit, from cancelling the state
     * collector; scope.cancel in onDestroy stops both.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Stops this instance from calling launchFromAlarm a second time if it receives another start
     * command.
     */
    private var launched = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel has to exist before startForeground posts the first notification on it.
        createChannel()
        // 先挂一个占位前台通知
        startForeground(NOTIF_ID, buildNotification("劳动抢执行中", "正在准备会话…"))
        // 撤掉 id 为 20292 的通知
        getSystemService(NotificationManager::class.java)?.cancel(20292)

        // A manual trigger only observes and reports the state and never calls launchFromAlarm.
        val manual = intent?.getStringExtra(EXTRA_TRIGGER) == TRIGGER_MANUAL
        // The busy check leaves an executor run that is already in progress alone instead of
        // starting another.
        if (!manual && !launched && !LaborGrabExecutor.busy) {
            launched = true
            LaborGrabExecutor.launchFromAlarm()
        }

        // 观察执行状态，更新前台通知，终态后收尾退出
        scope.launch {
            // takeWhile ends the collection at the first terminal phase without passing that value
            // to collect, so the terminal state is read afterwards from state.value.
            LaborGrabExecutor.state
                .takeWhile { it.phase != LaborGrabExecutor.Phase.DONE
                        && it.phase != LaborGrabExecutor.Phase.CANCELLED
                        && it.phase != LaborGrabExecutor.Phase.FAILED }
                .collect { st ->
                    when (st.phase) {
                        LaborGrabExecutor.Phase.PREPARING ->
                            updateNotification("会话预热中",
                                if (st.message.isNotBlank()) st.message else "正在恢复劳动平台会话")
                        LaborGrabExecutor.Phase.ARMED ->
                            updateNotification("已布阵",
                                "开抢时间 ${fmt(st.grabAt)}")
                        LaborGrabExecutor.Phase.RUNNING ->
                            updateNotification("劳动抢执行中",
                                if (st.message.isNotBlank()) st.message else "提交中…")
                        else -> {}
                    }
                }
            // 终态：发布结果通知（保留信息栏）后退出
            val st = LaborGrabExecutor.state.value
            // DONE falls into the else branch and produces the plain finished title.
            val title = when (st.phase) {
                LaborGrabExecutor.Phase.CANCELLED -> "劳动抢已取消"
                LaborGrabExecutor.Phase.FAILED -> "劳动抢失败"
                else -> "劳动抢结束"
            }
            // A blank executor message is replaced by the default hint so the notification is
            // never empty.
            val msg = st.message.ifBlank { "查看实况了解详情" }
            updateNotification(title, msg)
            // The result uses its own channel and id, so it survives stopForeground later removing
            // the progress notification.
            postResultNotification(title, msg, st)

            // 多停留 10s 让结果通知可见，再拉起守护进程并退出
            delayExit()
        }
        return START_NOT_STICKY
    }

    /** 延迟 10s 再退出：留时间展示结果通知，随后尝试拉起守护进程。 */
    private fun delayExit() {
        scope.launch {
            // The 10 000 ms wait keeps the final progress text visible before the service stops.
            delay(10_000)
            // 主动拉一次守护进程，失败忽略
            runCatching { GuardService.ensure(this@LaborGrabService) }
            // STOP_FOREGROUND_REMOVE removes only the NOTIF_ID notification; the result
            // notification stays.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when absent, so later starts reuse the existing one.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel(CHANNEL_ID, "劳动定时抢执行", NotificationManager.IMPORTANCE_LOW).apply {
                description = "劳动俱乐部定时抢任务的进度通知"
                setShowBadge(false)
            }.also { nm.createNotificationChannel(it) }
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same PendingIntent
     * for the plan screen.
     */
    private fun contentIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, LaborGrabPlanActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * setOnlyAlertOnce stops each phase update on NOTIF_ID from alerting again, and setOngoing
     * keeps the progress notification from being swiped away.
     */
    private fun buildNotification(title: String, text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bolt)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent())
            .build()

    private fun updateNotification(title: String, text: String) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        try {
            // Reusing NOTIF_ID replaces the foreground notification's content in place.
            nm.notify(NOTIF_ID, buildNotification(title, text))
        } catch (e: Exception) {
            // 可能无通知权限，仅记录日志
            Log.w("QiangKe-LaborGrabSvc", "通知更新失败（可能无通知权限）: ${e.message}")
        }
    }

    /** 发布结果通知（默认重要性，保留信息栏），内容含每张动的结果明细。 */
    private fun postResultNotification(title: String, text: String, st: LaborGrabExecutor.RunState) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        try {
            // The result channel is created lazily here with default importance, unlike the
            // low-importance progress channel.
            if (nm.getNotificationChannel(RESULT_CHANNEL_ID) == null) {
                NotificationChannel(RESULT_CHANNEL_ID, "劳动定时抢结果", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "劳动定时抢执行结果（抢到/未抢到），保留在通知栏可回看"
                }.also { nm.createNotificationChannel(it) }
            }
            // Maps activityId to title for the current student so each result line can be
            // labelled; ids missing from the store fall back to the generic label.
            val orders = LaborGrabStore.items(this, CourseRepository.currentStudentId)
                .associateBy({ it.activityId }, { it.title })
            // 每张动一行结果，长文通知完整展示
            val details = st.results.entries.joinToString("\n") { (aid, r) ->
                val mark = if (r.success) "✅ " else "❌ "
                // For example, a success for an id titled A with message ok yields the line "✅
                // A：ok".
                mark + (orders[aid] ?: "活动") + "：" + r.message
            }
            // With no results the details are blank, and the expanded text equals the short text.
            val big = if (details.isNotBlank()) "$text\n$details" else text
            val notif = NotificationCompat.Builder(this, RESULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_bolt)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(big))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent())
                .build()
            // The fixed id means each run's result notification replaces the previous run's.
            nm.notify(NOTIF_RESULT_ID, notif)
        } catch (e: Exception) {
            Log.w("QiangKe-LaborGrabSvc", "结果通知发送失败（可能无通知权限）: ${e.message}")
        }
    }
}
