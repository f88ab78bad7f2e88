/*
 * Schedules, runs and reports a timed signup batch for labor-platform activities, keeping one
 * process-wide RunState in a StateFlow that observers read. arm stores the grab time per student,
 * schedules the main and precheck alarms and refreshes GuardService, while restoreArm and
 * detectMissedOnBoot later rebuild or expire that armed state and record alarms that never fired.
 * runImmediate and launchFromAlarm refuse to start while busy and hand the enabled items to a
 * coroutine on an IO scope. execute prepares the session, submits each item once, polls
 * not-yet-open items until the configured window ends, then persists the outcome. Every step is
 * logged both to the in-memory rolling log and to LaborGrabLogStore, tagged with the current run
 * id.
 */
package com.peldalia.qiangke.data.repository

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.peldalia.qiangke.QiangKeApp
import com.peldalia.qiangke.data.model.LaborGrabItemOutcome
import com.peldalia.qiangke.data.model.LaborGrabOutcome
import com.peldalia.qiangke.data.model.LaborPlanItem
import com.peldalia.qiangke.grab.GuardService
import com.peldalia.qiangke.grab.LaborAlarmScheduler
import com.peldalia.qiangke.grab.LaborGrabService
import com.peldalia.qiangke.grab.LaborPrecheckReceiver
import com.peldalia.qiangke.util.LaborGrabLogStore
import com.peldalia.qiangke.util.LaborGrabStore
import com.peldalia.qiangke.util.LoginPrefs
import com.peldalia.qiangke.util.SessionSelfHeal
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 劳动平台活动抢报执行器：布阵到指定时刻由闹钟触发执行，也可手动立即执行。
 *
 * - [state]：执行状态（阶段 / 各项成败），配合 [log] 滚动日志。
 * - 执行前先确保校内会话可用，登录态失效时用保存的密码重登；失败则本次放弃。
 * - 失败分类等决策交给 [LaborGrabRules]。
 */
object LaborGrabExecutor {

    private const val TAG = "QiangKe-LaborPlan"

    /**
     * PREPARING and RUNNING are the only phases that count as busy, and DONE, FAILED and CANCELLED
     * are the only phases persistOutcome saves.
     */
    enum class Phase { IDLE, ARMED, PREPARING, RUNNING, DONE, CANCELLED, FAILED }

    /**
     * success is also true for duplicate-signup messages, which doApply maps to success.
     */
    data class ItemResult(val success: Boolean, val message: String)

    /**
     * arm replaces the whole state, clearing log and results, while every other path updates it
     * through copy. results is keyed by activityId, so a window retry of the same item overwrites
     * its first attempt.
     */
    data class RunState(
        val phase: Phase = Phase.IDLE,
        val trigger: String = "",
        val grabAt: Long = 0L,
        val startedAt: Long = 0L,
        val finishedAt: Long = 0L,
        val message: String = "",
        val log: List<String> = emptyList(),
        val results: Map<String, ItemResult> = emptyMap(),
    )

    /**
     * With SupervisorJob, one failed run does not cancel the scope, so later runs can still be
     * launched on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(RunState())
    val state: StateFlow<RunState> = _state

    /**
     * Holds only the most recently launched run, and cancel() targets that job.
     */
    @Volatile
    private var runJob: Job? = null

    /**
     * Set at the start of each execute to R followed by the epoch millis. It is attached to every
     * persisted log line until the next run replaces it, and is empty before the first run.
     */
    @Volatile
    private var currentRunId: String = ""

    /** 错过的开抢时刻在此时长内才标记，供之后提示。 */
    private const val MISSED_PROMPT_MS = 24 * 60 * 60 * 1000L

    /** 开抢时刻过去后的宽限期：期内不做错过判断，超过后才查日志确认闹钟是否触发。 */
    private const val FIRE_GRACE_MS = 2 * 60 * 1000L

    /** 触发记录与开抢时刻相差在此范围内，视为本次已触发。 */
    private const val FIRE_MATCH_WINDOW_MS = 10 * 60 * 1000L

    /**
     * Derived from the phase on each read rather than from runJob, so a launched run counts as
     * busy only once execute has set PREPARING. arm, restoreArm, runImmediate and launchFromAlarm
     * all use it as their guard.
     */
    val busy: Boolean get() = _state.value.phase == Phase.PREPARING || _state.value.phase == Phase.RUNNING

    // ---------- 日志 ----------

    private fun log(msg: String, type: String = "", grabAt: Long = 0L, detail: String = "") {
        // Goes to Logcat first, then to the in-memory log, which keeps only the 60 newest
        // timestamped lines (the 61st pushes out the oldest), then to persistent storage.
        Log.i(TAG, msg)
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        _state.value = _state.value.copy(
            log = (_state.value.log + "[$ts] $msg").takeLast(60),
        )
        // runCatching keeps a storage failure from breaking the run that is logging. A blank type
        // is stored as LOG, and the student id is resolved again through sid on every call.
        runCatching {
            LaborGrabLogStore.append(
                studentId = sid(QiangKeApp.appContext),
                type = type.ifBlank { "LOG" },
                message = msg,
                runId = currentRunId,
                grabAt = grabAt,
                detail = detail,
            )
        }
    }

    /**
     * A null message keeps the previous one, so setPhase(p) alone changes only the phase.
     */
    private fun setPhase(p: Phase, message: String? = null) {
        _state.value = _state.value.copy(phase = p, message = message ?: _state.value.message)
    }

    /**
     * Creating a formatter per call avoids sharing one SimpleDateFormat, which is not thread-safe,
     * across IO threads.
     */
    private fun fmt(t: Long) = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(t))

    // ---------- 布阵 / 撤防 ----------

    /** 布阵：记录开抢时刻 + 排闹钟。已在执行中则不允许重复布阵。 */
    fun arm(ctx: Context, atEpochMs: Long): Boolean {
        // Rejections are checked in this order: no student id, a run in progress, a time not
        // strictly in the future. Each is only logged and returns false.
        val s = sid(ctx)
        if (s.isBlank()) { log("未登录，无法布阵"); return false }
        if (busy) { log("执行中，不能重复布阵"); return false }
        if (atEpochMs <= System.currentTimeMillis()) { log("开抢时间已过去，无法布阵"); return false }
        // The grab time and armed flag are stored even when scheduling fails, so restoreArm can
        // try the alarm again later. arm still returns true in that case and reports the failure
        // through setArmFailed and the ARM_FAIL log type.
        LaborGrabStore.setGrabAt(ctx, s, atEpochMs)
        val scheduled = LaborAlarmScheduler.schedule(ctx, atEpochMs)
        LaborGrabStore.setArmed(ctx, s, true)
        LaborGrabLogStore.setArmFailed(ctx, s, if (scheduled) "" else "闹钟未能排定（${fmt(atEpochMs)}），到点不会自动执行，请重新布阵")
        // Clearing the missed marker stops a stale missed prompt from an earlier grab time from
        // outliving the new arm.
        LaborGrabLogStore.setMissed(ctx, s, 0L)
        // 另排一个开抢前的预检闹钟
        LaborPrecheckReceiver.scheduleFor(ctx, atEpochMs)
        // 按布阵状态拉起看门狗服务
        GuardService.ensure(ctx)
        // A fresh RunState drops the previous log and results, so the log call below writes the
        // first line of the new state.
        _state.value = RunState(
            phase = Phase.ARMED,
            trigger = "alarm",
            grabAt = atEpochMs,
            message = if (scheduled) "已布阵，等待开抢" else "闹钟未能排定，到点不会自动执行，请重新布阵",
        )
        log("已布阵：${fmt(atEpochMs)}，活动 ${LaborGrabStore.items(ctx, s).count { it.enabled }} 项", if (scheduled) "ARM_OK" else "ARM_FAIL", atEpochMs)
        return true
    }

    /** 撤防：取消闹钟，清除布阵状态（不影响正在执行的任务）。 */
    fun disarm(ctx: Context) {
        // Alarms are cancelled even without a student id. The stored per-student flags are cleared
        // only when an id is known.
        LaborAlarmScheduler.cancel(ctx)
        LaborPrecheckReceiver.cancel(ctx)
        val s = sid(ctx)
        if (s.isNotBlank()) {
            LaborGrabStore.setGrabAt(ctx, s, 0L)
            LaborGrabStore.setArmed(ctx, s, false)
            LaborGrabLogStore.setArmFailed(ctx, s, "")
            LaborGrabLogStore.setMissed(ctx, s, 0L)
        }
        GuardService.ensure(ctx)
        log("已取消布阵", "DISARM")
        // While a run is busy the phase is left alone, so disarming never makes an active run look
        // idle.
        if (!busy) setPhase(Phase.IDLE, message = "已取消布阵")
    }

    /**
     * 布阵自愈：恢复「闹钟已排定」状态。
     * 1) `armed=true` 且开抢时刻未到 → 重新排定闹钟与预检。
     * 2) 开抢时刻已过 → 做错过检测，并清除过期的布阵状态，避免一直停在「已布阵」。
     */
    fun restoreArm(ctx: Context) {
        val s = sid(ctx)
        // Does nothing without a student, during a run, or when not armed.
        if (s.isBlank() || busy) return
        if (!LaborGrabStore.armed(ctx, s)) return
        val grabAt = LaborGrabStore.grabAt(ctx, s)
        // When the stored time is zero, this returns without clearing armed. Otherwise the state
        // is cleared unless detectMissed reports the grace period. Example: a grab time one minute
        // ago keeps the armed state, and one five minutes ago clears it.
        if (grabAt <= System.currentTimeMillis()) {
            // detectMissed 返回 true 表示仍在宽限期内，此时保留布阵状态。
            if (grabAt > 0L && !detectMissed(ctx, s, grabAt)) {
                // 清掉过期的 grabAt/armed
                LaborGrabStore.setGrabAt(ctx, s, 0L)
                LaborGrabStore.setArmed(ctx, s, false)
                log("布阵时间已过，自动解除", "EXPIRED_CLEAR", grabAt)
                // The message is rewritten only when the in-memory phase is already IDLE.
                if (_state.value.phase == Phase.IDLE) setPhase(Phase.IDLE, "布阵时间已过")
                GuardService.ensure(ctx)
            }
            return
        }
        // For a future grab time, the alarm and precheck are scheduled again with the stored time.
        // Unlike arm, the state is updated through copy, so the existing log is kept.
        val scheduled = LaborAlarmScheduler.schedule(ctx, grabAt)
        LaborPrecheckReceiver.scheduleFor(ctx, grabAt)
        GuardService.ensure(ctx)
        LaborGrabLogStore.setArmFailed(ctx, s, if (scheduled) "" else "恢复布阵失败：闹钟未能排定，请重新布阵")
        _state.value = _state.value.copy(
            phase = Phase.ARMED,
            grabAt = grabAt,
            message = if (scheduled) "已恢复布阵" else "布阵闹钟未能恢复，请重新布阵",
        )
        log("恢复布阵：${fmt(grabAt)}", if (scheduled) "RESTORE_REARM" else "RESTORE_FAIL", grabAt)
    }

    /**
     * 错过检测：开抢时刻对应的闹钟是否执行过。
     * 开抢时刻过去不足 [FIRE_GRACE_MS] 时返回 true（仍在宽限期内）。否则在日志中查找开抢前后
     * [FIRE_MATCH_WINDOW_MS] 内的触发记录；找不到则记一条 MISSED 日志，并在 [MISSED_PROMPT_MS] 内
     * 写入错过标记供提示。已标记过同一开抢时间则直接返回 false。
     */
    private fun detectMissed(ctx: Context, s: String, grabAt: Long): Boolean {
        // A grab time already marked missed is neither rechecked nor logged again, so repeated
        // restoreArm calls add no duplicate MISSED entries.
        if (LaborGrabLogStore.missed(ctx, s) == grabAt) return false
        val now = System.currentTimeMillis()
        val delta = now - grabAt
        // Example: a grab time of 10:00:00 checked at 10:01:30 gives a delta of 90000, which is
        // under 120000, so true is returned and the caller keeps the armed state.
        if (delta < FIRE_GRACE_MS) return true
        // Either an ALARM_FIRED or a RUN_START entry counts, up to ten minutes before or after.
        // For example, a run started at 09:55 still matches a 10:00 grab time.
        val fired = LaborGrabLogStore.logs(ctx, s).any {
            (it.type == "ALARM_FIRED" || it.type == "RUN_START") &&
                kotlin.math.abs(it.ts - grabAt) <= FIRE_MATCH_WINDOW_MS
        }
        if (fired) {
            LaborGrabLogStore.setMissed(ctx, s, 0L)
            return false
        }
        log("布阵时间已过且无触发记录，闹钟未执行（可能被系统清理后台时取消）", "MISSED", grabAt)
        // The prompt marker is written only for grab times at most 24 hours old; older ones get
        // just the MISSED log line. Both branches return false, so restoreArm then clears the
        // armed state.
        if (delta <= MISSED_PROMPT_MS) LaborGrabLogStore.setMissed(ctx, s, grabAt)
        return false
    }

    /** 开机/进程重启后的错过检测：开抢时刻已过时交给 [detectMissed]，否则返回 false。 */
    fun detectMissedOnBoot(ctx: Context): Boolean {
        val s = sid(ctx)
        if (s.isBlank()) return false
        val g = LaborGrabStore.grabAt(ctx, s)
        // Zero and future grab times return false without touching any state. The armed flag is
        // not consulted here.
        if (g <= 0L || g > System.currentTimeMillis()) return false
        return detectMissed(ctx, s, g)
    }

    // ---------- 执行 ----------

    /** 立即执行已启用的计划项，[reason] 为触发来源。 */
    fun runImmediate(reason: String = "manual") {
        // Returns silently while busy, unlike launchFromAlarm, which logs the refusal.
        if (busy) return
        val appCtx = QiangKeApp.appContext
        val s = sid(appCtx)
        val items = LaborGrabStore.items(appCtx, s).filter { it.enabled }
        if (items.isEmpty()) {
            log("计划为空，未执行", "RUN_FAILED"); setPhase(Phase.FAILED, "计划为空"); return
        }
        // 先拉起前台服务，退到后台时执行不被冻结
        runCatching {
            // Wrapped in runCatching so a failure to start the foreground service does not stop
            // the run from being launched.
            ContextCompat.startForegroundService(
                QiangKeApp.appContext,
                Intent(QiangKeApp.appContext, LaborGrabService::class.java).putExtra("trigger", "manual"),
            )
        }
        // The job is kept in runJob so cancel() can stop it.
        runJob = scope.launch { com.peldalia.qiangke.data.repository.runImmediate(items, reason) }
    }

    /** 闹钟触发：校验登录与计划后执行。 */
    fun launchFromAlarm() {
        if (busy) { log("闹钟触发时已在执行中，忽略"); return }
        val appCtx = QiangKeApp.appContext
        val s = sid(appCtx)
        val items = LaborGrabStore.items(appCtx, s).filter { it.enabled }
        // FAILED is set before persistOutcome because that method saves only terminal phases. With
        // a blank student id, persistOutcome returns without saving.
        if (s.isBlank() || items.isEmpty()) {
            setPhase(Phase.FAILED, "计划为空，未执行"); log("闹钟触发但计划为空", "RUN_FAILED")
            persistOutcome(s, items, "alarm")
            return
        }
        log("定时触发：${items.size} 项活动")
        runJob = scope.launch { com.peldalia.qiangke.data.repository.launchFromAlarm(items) }
    }

    /**
     * Inside execute, cancellation surfaces as a CancellationException at the next delay or
     * ensureActive check, which sets CANCELLED and rethrows.
     */
    fun cancel() { runJob?.cancel() }

    private fun sid(ctx: Context): String {
        // Prefers the in-memory id and falls back to the saved login, copying it into
        // CourseRepository so later calls skip the prefs read. Returns an empty string when
        // neither source has an id.
        val s = CourseRepository.currentStudentId
        if (s.isNotBlank()) return s
        val saved = LoginPrefs.load(ctx).studentId
        if (saved.isNotBlank()) CourseRepository.currentStudentId = saved
        return saved
    }

    /**
     * Runs one batch in three stages: session preparation, one submission per item, then polling
     * of not-yet-open items. finishedAt, the persisted outcome and the GuardService refresh are
     * always handled in finally. An empty list sets FAILED before any run id is assigned or
     * anything is logged.
     */
    internal suspend fun execute(items: List<LaborPlanItem>, trigger: String) {
        if (items.isEmpty()) {
            setPhase(Phase.FAILED, "计划为空")
            return
        }
        currentRunId = "R" + System.currentTimeMillis()
        val ctx = QiangKeApp.appContext
        val s = sid(ctx)
        // Armed is cleared once a run starts at or after the grab time, so restoreArm will not
        // re-arm this grab time and GuardService follows the new state in finally.
        if (LaborGrabStore.grabAt(ctx, s) <= System.currentTimeMillis()) LaborGrabStore.setArmed(ctx, s, false)
        // windowEnd is fixed at run start, so a 5-minute setting gives start plus 300000 ms. A
        // 3-second poll setting gives a pollMs of 3000.
        val windowEnd = System.currentTimeMillis() + LaborGrabStore.windowMinutes(ctx, s) * 60_000L
        val pollMs = LaborGrabStore.pollIntervalSec(ctx, s) * 1000L
        val demo = CourseRepository.isDemoMode

        // Any trigger other than alarm or catchup is labelled manual.
        val trigLabel = when (trigger) { "alarm" -> "定时"; "catchup" -> "错过补抢"; else -> "手动" }
        // Clearing results keeps the previous run's results out of the progress state. They are
        // written back only when the run completes.
        _state.value = _state.value.copy(results = emptyMap())
        setPhase(Phase.PREPARING, "正在准备劳动平台会话")
        log("执行开始（$trigLabel）：${items.size} 项，窗口 ${LaborGrabStore.windowMinutes(ctx, s)} 分钟", "RUN_START", LaborGrabStore.grabAt(ctx, s))
        try {
            // 1) 预热一次会话：恢复校内登录态并确保劳动平台会话
            if (demo) {
                log("演示模式：模拟提交，不触网")
            } else {
                // The whole preparation is capped at 180 seconds. A timeout becomes a failed
                // SessionPrep, so no request is sent.
                val prep = withTimeoutOrNull(180_000) { prepSession(ctx) }
                    ?: SessionPrep(false, "会话恢复超时，未提交任何报名")
                if (prep.ok) {
                    log("会话就绪，开始报名提交")
                } else {
                    setPhase(Phase.FAILED, prep.reason)
                    log("会话预热失败，放弃执行（未提交任何报名请求）：${prep.reason}", "PREPARE_FAIL")
                    // Returning here still runs finally, so the FAILED outcome is persisted and
                    // GuardService is refreshed.
                    return
                }
            }

            // 2) 逐项提交一遍
            setPhase(Phase.RUNNING, "提交中 0/${items.size}")
            val results = LinkedHashMap<String, ItemResult>()
            val waiting = ArrayList<LaborPlanItem>()   // 报名未开放的项，留待窗口内重试
            var ok = 0; var bad = 0
            items.forEachIndexed { i, item ->
                currentCoroutineContext().ensureActive()
                var r = doApply(item, demo)
                // 会话失效时恢复一次后重试本项
                if (!r.success && !demo && LaborGrabRules.classifyFailure(r.message) == ApplyFailureKind.SESSION) {
                    log("《${item.title}》会话失效，恢复后重试")
                    val prep = prepSession(ctx)
                    if (prep.ok) r = doApply(item, demo) else log("会话恢复未成功：${prep.reason}")
                }
                results[item.activityId] = r
                if (r.success) ok++ else bad++
                setPhase(Phase.RUNNING, "提交中 ${i + 1}/${items.size} · 成功 $ok 失败 $bad")
                log("《${item.title}》${r.message}", if (r.success) "APPLY_OK" else "APPLY_FAIL", detail = item.activityId)
                if (!r.success) {
                    val kind = LaborGrabRules.classifyFailure(r.message)
                    // Only NOT_OPEN failures are queued for the window loop. All other failures
                    // stay final and remain counted in bad.
                    if (kind == ApplyFailureKind.NOT_OPEN) waiting.add(item)
                }
                // The 700 ms gap is skipped after the last item.
                if (i < items.size - 1) delay(700L)   // 提交之间留间隔
            }

            // 3) 窗口内轮询重试（间隔由「轮询间隔」设置）
            if (waiting.isNotEmpty()) log("${waiting.size} 项报名未开放，窗口内重试至 ${fmt(windowEnd)}")
            // Round-robin: each pass takes the head item and re-queues it at the tail unless it
            // succeeded or is full, then waits pollMs. The window is checked only between
            // attempts, so the last attempt can finish slightly after windowEnd.
            while (waiting.isNotEmpty() && System.currentTimeMillis() < windowEnd) {
                currentCoroutineContext().ensureActive()
                val item = waiting.removeAt(0)
                val r = doApply(item, demo)
                results[item.activityId] = r
                log("《${item.title}》重试：${r.message}", if (r.success) "APPLY_OK" else "WINDOW_RETRY", detail = item.activityId)
                // Every queued item was already counted in bad, so a success moves it over and ok
                // plus bad stays equal to the item count.
                if (r.success) { ok++; bad-- }
                else when {
                    !demo && LaborGrabRules.classifyFailure(r.message) == ApplyFailureKind.FULL ->
                        log("《${item.title}》已满员，停止重试")
                    !demo && LaborGrabRules.classifyFailure(r.message) == ApplyFailureKind.SESSION -> {
                        log("会话失效，尝试恢复")
                        val prep = prepSession(ctx)
                        if (!prep.ok) log("会话恢复未成功：${prep.reason}")
                        // The item is re-queued whether or not recovery worked, so a session that
                        // stays broken keeps being retried until the window ends.
                        waiting.add(item)
                    }
                    else -> waiting.add(item)   // 其他失败继续轮询
                }
                delay(pollMs)
            }

            // Example: three items with one success and two still not open gives the window-end
            // text with success 1, failure 2 and two items still waiting.
            val summary = if (waiting.isNotEmpty()) "窗口结束：成功 $ok / 失败 $bad（${waiting.size} 项未等到开放）" else "执行完成：成功 $ok / 失败 $bad"
            // results reach the state only on this path. A cancelled or failed run is therefore
            // persisted with the empty map set at the start, with no per-item entries.
            _state.value = _state.value.copy(results = results.toMap())
            setPhase(Phase.DONE, summary)
            log(summary, "RUN_DONE")
        } catch (e: CancellationException) {
            // Rethrown so the coroutine completes as cancelled rather than as a normal return.
            setPhase(Phase.CANCELLED, "已手动取消"); log("执行已取消", "RUN_CANCEL"); throw e
        } catch (e: Exception) {
            Log.e(TAG, "执行异常", e)
            setPhase(Phase.FAILED, "执行异常：${e.message ?: "未知错误"}")
            log("执行异常：${e.message ?: "未知错误"}", "RUN_FAILED")
        } finally {
            // finishedAt is set before persisting so the saved outcome carries it. Each later step
            // is guarded separately, so one failing does not skip the other.
            _state.value = _state.value.copy(finishedAt = System.currentTimeMillis())
            runCatching { persistOutcome(s, items, trigger) }   // 保存本次结果
            runCatching { GuardService.ensure(ctx) }            // 按当前布阵状态刷新看门狗服务
        }
    }

    /** 执行结束（完成/失败/取消）时把结果落盘，其他阶段不写。 */
    private fun persistOutcome(s: String, items: List<LaborPlanItem>, trigger: String) {
        // Reads the shared state, so it must run after the caller has set a terminal phase.
        val st = _state.value
        if (st.phase != Phase.DONE && st.phase != Phase.FAILED && st.phase != Phase.CANCELLED) return
        if (s.isBlank()) return
        val titleById = items.associate { it.activityId to it.title }
        val ts = st.finishedAt
        // ok is true only for DONE with every recorded result successful. A title falls back to
        // the activity id when the id is not among the given items.
        LaborGrabLogStore.saveOutcome(
            studentId = s,
            outcome = LaborGrabOutcome(
                finishedAt = ts,
                trigger = trigger,
                ok = st.phase == Phase.DONE && st.results.values.all { it.success },
                message = st.message,
                results = st.results.map { (id, r) ->
                    LaborGrabItemOutcome(id, titleById[id] ?: id, r.success, r.message)
                },
            ),
        )
    }

    // ---------- 单项提交 + 会话预热 ----------

    private suspend fun doApply(item: LaborPlanItem, demo: Boolean): ItemResult {
        // Demo mode waits 500 ms and always succeeds without calling the repository.
        if (demo) { delay(500); return ItemResult(true, "演示报名成功") }
        // A call taking over 30 seconds yields a failed timeout result, whose message the callers
        // classify like any other failure message.
        val r = withTimeoutOrNull(30_000) { LaborClubRepository.applyActivity(item.activityId, item.identityName) }
            ?: return ItemResult(false, "请求超时")
        // 失败消息含「已参加/已经参加」表示重复报名，视为成功。
        val msg = r.message
        if (!r.success && (msg.contains("已经参加") || msg.contains("已参加"))) {
            return ItemResult(true, "已报名成功")
        }
        return ItemResult(r.success, r.message)
    }

    /**
     * On success, ok is true and reason is empty. On failure, reason carries the user-facing text
     * that becomes the FAILED message.
     */
    internal data class SessionPrep(val ok: Boolean, val reason: String = "")

    /** 确保校内会话可用：校内登录态有效则直接确保劳动平台会话；已失效才用保存的密码重登。 */
    internal suspend fun prepareSession(ctx: Context): SessionPrep {
        val p = LoginPrefs.load(ctx)
        /**
         * The provider lambda captures the prefs snapshot loaded just above.
         */
        LaborClubRepository.setCredentialsProvider { p.studentId to p.casPassword }
        /**
         * When vpnReady reports true, the relogin branch is skipped entirely.
         */
        val vpnAlive = SessionSelfHeal.vpnReady()
        if (!vpnAlive) {
            // 登录态已失效：用保存的密码重登
            if (p.studentId.isBlank() || p.casPassword.isBlank()) {
                log("未保存登录密码，无法自动恢复校内登录", "LOGIN_FAIL")
                return SessionPrep(false, "未保存登录密码，无法自动恢复校内登录，请重新登录并勾选「记住密码」")
            }
            log("校内登录态已失效，用保存的凭据自动重登", "LOGIN_RELOGIN")
            val relogged = SessionSelfHeal.relogin(p)
            log(if (relogged) "校内登录恢复成功" else "校内登录恢复失败（账号密码或验证码问题）",
                if (relogged) "LOGIN_OK" else "LOGIN_FAIL")
            if (!relogged) return SessionPrep(false, "校内登录恢复失败（账号密码或验证码问题），请回到首页重新登录")
            // After a successful relogin, the platform session is reset before
            // ensureSessionBlocking is called.
            LaborClubRepository.resetSession()
        }
        // 确保劳动平台会话，异常时转成可读的失败原因
        return runCatching {
            // Any exception thrown here becomes a failed SessionPrep. describeSessionFailure is
            // told whether both credentials are saved and whether the error is an IOException.
            LaborClubRepository.ensureSessionBlocking()
            SessionPrep(true)
        }.getOrElse { e ->
            Log.w(TAG, "会话预热异常: ${e.message}")
            SessionPrep(false, LaborGrabRules.describeSessionFailure(e.message ?: "", p.studentId.isNotBlank() && p.casPassword.isNotBlank(), e is IOException))
        }
    }
}
