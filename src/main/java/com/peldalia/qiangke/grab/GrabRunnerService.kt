/*
 * Runs as a foreground service while a grab executes. Each start command first puts up a silent
 * progress notification. It then either forwards a cancel to GrabPlanExecutor, or clears the
 * precheck notification, starts the executor when not manually triggered, and observes
 * GrabPlanExecutor.state. The observer maps PREPARING, ARMED and RUNNING to progress text until a
 * terminal phase arrives. It then posts a separate result notification and schedules the exit. The
 * service only starts, cancels and watches the executor.
 */
package com.peldalia.qiangke.grab

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.repository.GrabPlanExecutor
import com.peldalia.qiangke.ui.grab.GrabPlanActivity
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
 * 教务抢课前台服务（闹钟触发 / 手动开抢 / 补抢）。
 * 前台通知播报执行进度并可取消，结束后发结果通知（保留信息栏）。
 */
class GrabRunnerService : Service() {

    companion object {
        private const val CHANNEL_ID = "grab_plan"           // 前台进度（低重要性静默）
        private const val NOTIF_ID = 20262                   // 前台进度通知
        private const val RESULT_CHANNEL_ID = "grab_result"  // 结果通知（默认重要性）
        private const val NOTIF_RESULT_ID = 20263            // 结果通知
        const val EXTRA_TRIGGER = "trigger"
        const val TRIGGER_MANUAL = "manual"
        const val ACTION_CANCEL = "com.peldalia.qiangke.action.GRAB_CANCEL"
        private fun fmt(t: Long) = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(t))
    }

    /**
     * The collector only updates notifications and calls service methods. The scope is cancelled
     * in onDestroy, which also stops a pending delayed exit.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Guards each service instance, so repeated start commands to a live service launch the
     * executor at most once.
     */
    private var launched = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs before the action check, so even the cancel path calls startForeground
        // promptly, as a service started in the foreground must.
        createChannel()
        // 先挂一个占位前台通知
        startForeground(NOTIF_ID, buildNotification("抢课执行中", "正在准备会话…"))
        // 通知栏「取消执行」
        if (intent?.action == ACTION_CANCEL) {
            // Only forwards the request to the executor; no observer is started for this command.
            GrabPlanExecutor.cancel()
            return START_NOT_STICKY
        }
        // 撤掉抢前检查通知
        getSystemService(NotificationManager::class.java)?.cancel(GrabPrecheckReceiver.NOTIF_ID)

        // A null intent counts as not manual.
        val manual = intent?.getStringExtra(EXTRA_TRIGGER) == TRIGGER_MANUAL
        // 只有闹钟拉起时才发起执行（每个服务实例最多一次）；手动开抢由执行器自己发起，这里只观察
        if (!manual && !launched && !GrabPlanExecutor.busy) {
            launched = true
            GrabPlanExecutor.launchFromAlarm()
        }

        // 观察执行状态，更新前台通知，终态后收尾退出
        scope.launch {
            // takeWhile ends collection at the first DONE, CANCELLED or FAILED value without
            // passing it to collect, so the terminal state is read from state.value afterwards. If
            // the state is already terminal when collection starts, it ends at once and the result
            // is posted immediately.
            GrabPlanExecutor.state
                .takeWhile { it.phase != GrabPlanExecutor.Phase.DONE
                        && it.phase != GrabPlanExecutor.Phase.CANCELLED
                        && it.phase != GrabPlanExecutor.Phase.FAILED }
                .collect { st ->
                    when (st.phase) {
                        GrabPlanExecutor.Phase.PREPARING ->
                            updateNotification("会话预热中",
                                if (st.message.isNotBlank()) st.message else "正在恢复教务会话")
                        GrabPlanExecutor.Phase.ARMED ->
                            updateNotification("已布阵", "开抢时间 ${fmt(st.grabAt)}")
                        GrabPlanExecutor.Phase.RUNNING ->
                            updateNotification("抢课执行中",
                                if (st.message.isNotBlank()) st.message else "提交中…")
                        else -> {}
                    }
                }
            // 终态：发布结果通知（保留信息栏）后退出
            val st = GrabPlanExecutor.state.value
            // Any terminal phase other than CANCELLED or FAILED, such as DONE, gets the neutral
            // title.
            val title = when (st.phase) {
                GrabPlanExecutor.Phase.CANCELLED -> "抢课已取消"
                GrabPlanExecutor.Phase.FAILED -> "抢课失败"
                else -> "抢课结束"
            }
            val msg = st.message.ifBlank { "查看实况了解详情" }
            updateNotification(title, msg)
            postResultNotification(title, msg, st)
            delayExit()
        }
        return START_NOT_STICKY
    }

    /** 延迟 10s 再退出：留时间展示结果通知，随后重评估保活守护。 */
    private fun delayExit() {
        // Ten seconds after the terminal state, GuardService.ensure runs with any failure ignored.
        // Only then is the progress notification removed and the service stopped; the result
        // notification stays.
        scope.launch {
            delay(10_000)
            runCatching { GuardService.ensure(this@GrabRunnerService) }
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
        // Low importance keeps progress updates silent, and setOnlyAlertOnce in buildNotification
        // stops re-alerting on each update.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel(CHANNEL_ID, "定时抢课执行", NotificationManager.IMPORTANCE_LOW).apply {
                description = "教务抢课任务的进度通知"
                setShowBadge(false)
            }.also { nm.createNotificationChannel(it) }
        }
    }

    /**
     * Request codes 0 and 1 keep the open-plan activity intent apart from the cancel service
     * intent.
     */
    private fun contentIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, GrabPlanActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Sending ACTION_CANCEL back to this service routes a tap on the action through onStartCommand
     * into GrabPlanExecutor.cancel.
     */
    private fun cancelIntent(): PendingIntent = PendingIntent.getService(
        this, 1,
        Intent(this, GrabRunnerService::class.java).setAction(ACTION_CANCEL),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun buildNotification(title: String, text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bolt)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent())
            .addAction(0, "取消执行", cancelIntent())
            .build()

    /**
     * Reposting under NOTIF_ID replaces the foreground notification in place, and any failure is
     * only logged.
     */
    private fun updateNotification(title: String, text: String) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        try {
            nm.notify(NOTIF_ID, buildNotification(title, text))
        } catch (e: Exception) {
            Log.w("QiangKe-GrabSvc", "通知更新失败（可能无通知权限）: ${e.message}")
        }
    }

    /** 发布结果通知（默认重要性，保留信息栏），展开后含本轮最近的执行日志。 */
    private fun postResultNotification(title: String, text: String, st: GrabPlanExecutor.RunState) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        try {
            if (nm.getNotificationChannel(RESULT_CHANNEL_ID) == null) {
                NotificationChannel(RESULT_CHANNEL_ID, "抢课结果", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "抢课执行结果（抢到/未抢到），保留在通知栏可回看"
                }.also { nm.createNotificationChannel(it) }
            }
            // Only the last 8 log lines are added to the expanded text. With an empty log, the
            // expanded text equals the short text.
            val details = st.log.takeLast(8).joinToString("\n")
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
            // A separate ID and channel keep this result after the foreground notification is
            // removed on exit.
            nm.notify(NOTIF_RESULT_ID, notif)
        } catch (e: Exception) {
            Log.w("QiangKe-GrabSvc", "结果通知发送失败（可能无通知权限）: ${e.message}")
        }
    }
}
