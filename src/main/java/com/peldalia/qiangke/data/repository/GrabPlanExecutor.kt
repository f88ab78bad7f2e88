/*
 * Runs a student's course-grabbing plan in the background and publishes its progress as one
 * observable RunState. Arming stores the grab time, schedules an alarm and a precheck, and keeps a
 * guard service running. After a process restart, restoreArm either reschedules that arm or
 * retires it, and records a missed alarm so it can be caught up. The manual, alarm and catch-up
 * entry points launch their runs in one IO scope and keep the job in runJob so cancel can stop it.
 * execute is the run pipeline: it warms up the session, submits each item once, then polls seat
 * counts and resubmits waiting items until the configured window closes.
 */
package com.peldalia.qiangke.data.repository

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.peldalia.qiangke.QiangKeApp
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.CourseDetail
import com.peldalia.qiangke.data.model.GrabFailureType
import com.peldalia.qiangke.data.model.GrabPlanItem
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.data.model.Priority
import com.peldalia.qiangke.grab.GrabAlarmScheduler
import com.peldalia.qiangke.grab.GrabPrecheckReceiver
import com.peldalia.qiangke.grab.GrabRunnerService
import com.peldalia.qiangke.grab.GuardService
import com.peldalia.qiangke.network.NetworkManager
import com.peldalia.qiangke.util.GrabPlanStore
import com.peldalia.qiangke.util.LoginPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 后台抢课执行器（单一实例）。
 *
 * 闹钟触发 / 手动开抢 / 补抢 都汇入这里的同一条 execute 流水线。
 * 网络操作都在 IO 线程，UI 只观察 [state]。
 */
object GrabPlanExecutor {

    /**
     * IDLE and ARMED are set by arm, disarm and restoreArm. PREPARING and RUNNING exist only
     * inside execute and make busy true. DONE, CANCELLED and FAILED are end states of a run;
     * FAILED is also set when an entry point finds an empty plan.
     */
    enum class Phase { IDLE, ARMED, PREPARING, RUNNING, DONE, CANCELLED, FAILED }

    /**
     * Every update replaces this value through copy, so observers always see a whole snapshot. The
     * log is capped at 60 lines by log().
     */
    data class RunState(
        val phase: Phase = Phase.IDLE,
        val trigger: String = "",
        val grabAt: Long = 0L,
        val startedAt: Long = 0L,
        val finishedAt: Long = 0L,
        val message: String = "",
        val log: List<String> = emptyList()
    )

    private const val TAG = "QiangKe-Plan"

    // 到点后的宽限期与触发记录匹配窗口
    private const val FIRE_GRACE_MS = 2 * 60_000L  // 到点 2 分钟内暂不判定是否错过
    private const val FIRE_MATCH_WINDOW_MS = 10 * 60_000L  // lastFireMs 与 grabAt 差 10 分钟内视为同一次触发

    /**
     * SupervisorJob keeps one failed run from cancelling the scope, so later runs can still launch
     * in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(RunState())
    val state: StateFlow<RunState> = _state

    /**
     * Only the most recent launch is kept here; each entry point overwrites it, and cancel acts on
     * whatever job it holds.
     */
    @Volatile private var runJob: Job? = null

    /**
     * The entry points check this to refuse a second arm or run while a run is preparing or
     * submitting.
     */
    val busy: Boolean get() = _state.value.phase == Phase.PREPARING || _state.value.phase == Phase.RUNNING

    private fun log(msg: String) {
        Log.i(TAG, msg)
        // A new formatter is created on each call, because SimpleDateFormat instances are not safe
        // to share across threads.
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val line = "[$ts] $msg"
        // Appends the line, then keeps only the newest 60. For example, a 61st line drops the
        // oldest one.
        _state.value = _state.value.let { it.copy(log = (it.log + line).takeLast(60)) }
    }

    private fun setPhase(p: Phase, msg: String? = null) {
        val s = _state.value
        // A null msg keeps the previous message, so a caller can change only the phase.
        _state.value = s.copy(phase = p, message = msg ?: s.message)
    }

    private fun fmt(epochMs: Long): String =
        SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(epochMs))

    // ---------- 布阵 / 撤防 ----------

    /** 布阵：登记开抢时间 + 设闹钟 + 预检 + 启保活。 */
    fun arm(ctx: Context, atEpochMs: Long): Boolean {
        // The arm is stored per student id, so it cannot be saved until someone is logged in.
        val sid = CourseRepository.currentStudentId
        if (sid.isBlank()) {
            log("未登录，无法布阵")
            return false
        }
        if (busy) {
            log("执行中，不能重复布阵")
            return false
        }
        // A time at or before now is rejected; execute is never started directly from here.
        if (atEpochMs <= System.currentTimeMillis()) {
            log("开抢时间已过去，无法布阵")
            return false
        }
        GrabPlanStore.setGrabAt(ctx, sid, atEpochMs)
        // The plan is still marked armed even when scheduling fails; in that case the returned
        // state message tells the user that nothing will fire at that time.
        val alarmOk = GrabAlarmScheduler.schedule(ctx, atEpochMs)
        GrabPlanStore.setArmed(ctx, sid, true)
        // Clearing any earlier missed mark keeps restoreArm from reporting a stale catch-up prompt
        // for the new time.
        GrabPlanStore.setMissedAt(ctx, sid, 0L)
        GrabPrecheckReceiver.scheduleFor(ctx, atEpochMs)
        GuardService.ensure(ctx)
        // Replaces the whole state, not a copy, so the log of any previous run is wiped and
        // restarts with this single line.
        _state.value = RunState(
            phase = Phase.ARMED,
            trigger = "alarm",
            grabAt = atEpochMs,
            message = if (alarmOk) "已布阵，等待开抢" else "闹钟未能排定，到点不会自动执行，请重新布阵",
            log = listOf(logLine("已布阵：${fmt(atEpochMs)}，志愿 ${GrabPlanStore.items(studentId = sid).count { it.enabled }} 门"))
        )
        return true
    }

    /**
     * Only the alarm and the stored arm are removed. A running job is not cancelled; use cancel
     * for that.
     */
    fun disarm(ctx: Context) {
        GrabAlarmScheduler.cancel(ctx)
        GrabPrecheckReceiver.cancel(ctx)
        val sid = CourseRepository.currentStudentId
        if (sid.isNotBlank()) {
            GrabPlanStore.setGrabAt(ctx, sid, 0L)
            GrabPlanStore.setArmed(ctx, sid, false)
            GrabPlanStore.setMissedAt(ctx, sid, 0L)
        }
        GuardService.ensure(ctx)
        log("已取消布阵")
        // While a run is active its phase is left as is, so the log line is the only visible sign
        // of the disarm.
        if (!busy) setPhase(Phase.IDLE, "已取消布阵")
    }

    /**
     * 进程恢复时恢复布阵状态：
     *  - 未过点 → 重新排定闹钟与预检
     *  - 已过点且超出宽限期 → 解除布阵；若判定为错过（闹钟未触发）则提示可补抢
     */
    fun restoreArm(ctx: Context) {
        val sid = CourseRepository.currentStudentId
        // This returns during a run so the arm is not rebuilt under an executing plan.
        if (sid.isBlank() || busy) return
        if (!GrabPlanStore.armed(ctx, sid)) return
        val ts = GrabPlanStore.grabAt(ctx, sid)
        // If ts is 0 while the armed flag is set, the ts > 0 test fails and the flag is left
        // unchanged.
        if (ts <= System.currentTimeMillis()) {
            // 已过点：区分「错过从没响」和「正常触发了」
            if (ts > 0 && !detectMissedFire(ctx, sid, ts)) {
                // This is read after detectMissedFire, which may just have written missedAt = ts.
                // The order matters: reading it first would miss a freshly detected miss.
                val missed = GrabPlanStore.missedAt(ctx, sid) == ts
                GrabPlanStore.setArmed(ctx, sid, false)
                GrabPlanStore.setGrabAt(ctx, sid, 0L)
                if (missed) {
                    setPhase(Phase.IDLE, "布阵未触发（错过开抢），可补抢")
                } else {
                    log("布阵时间已过，自动解除")
                    setPhase(Phase.IDLE, "布阵时间已过")
                }
                GuardService.ensure(ctx)
            }
            return
        }
        val ok = GrabAlarmScheduler.schedule(ctx, ts)
        GrabPrecheckReceiver.scheduleFor(ctx, ts)
        GuardService.ensure(ctx)
        _state.value = _state.value.copy(
            phase = Phase.ARMED,
            grabAt = ts,
            message = if (ok) "已恢复布阵" else "布阵闹钟未能恢复，请重新武装"
        )
        log("恢复布阵：${fmt(ts)}")
    }

    /**
     * 布阵时间已过时判断是否还在宽限期内。
     * - true：到点不久，暂不处理
     * - false：已过宽限期（无触发记录时已置 missedAt 标记，有触发记录时清除）
     */
    private fun detectMissedFire(ctx: Context, sid: String, ts: Long): Boolean {
        // If the miss was already recorded, the grace-period and fire-record checks are skipped,
        // so the result stays stable across repeated restores.
        if (GrabPlanStore.missedAt(ctx, sid) == ts) return false // 已标记过错过
        val elapsed = System.currentTimeMillis() - ts
        // 到点不久：闹钟可能仍在执行
        if (elapsed < FIRE_GRACE_MS) return true
        // 有为该 grabAt 记录的触发时间 → 正常触发了
        val lastFire = GrabPlanStore.lastFireMs(ctx, sid)
        // Example: ts 10:00:00 and lastFire 10:00:02 differ by 2 s, which is within 10 minutes, so
        // the fire counts as this arm's and the miss mark is cleared.
        if (lastFire > 0 && abs(lastFire - ts) <= FIRE_MATCH_WINDOW_MS) {
            GrabPlanStore.setMissedAt(ctx, sid, 0L)
            return false
        }
        // 无记录且已过宽限期 → 闹钟没触发，标记错过
        GrabPlanStore.setMissedAt(ctx, sid, ts)
        log("布阵时间已过且无触发记录，闹钟未执行（可能被系统清理或重启丢失）")
        return false
    }

    // ---------- 执行入口 ----------

    /** 手动开抢：按给定课程 id 立即执行并等待结束。 */
    suspend fun runImmediate(ids: List<String>) {
        if (busy) return
        // Ids that are not in the in-memory course list are marked FAIL at once and dropped. Only
        // the ids that were found go on to run.
        val items = ids.mapNotNull { itemFromCourses(it) ?: run {
            CourseRepository.setCourseStatus(it, GrabStatus.FAIL)
            CourseRepository.noteAttempt(it, 0, "本地课程不存在，无法提交", GrabFailureType.BUSINESS, false)
            null
        } }
        if (items.isEmpty()) {
            // When nothing is found, every id counts as a failure. Example: 3 ids gives total 3,
            // success 0, fail 3.
            CourseRepository.setGrabStats(ids.size, 0, ids.size)
            return
        }
        startRunnerService()
        // The job is started in the shared scope, not in the caller's scope, so cancel() can reach
        // it through runJob.
        val job = scope.launch { executeManualPlan(items) }
        runJob = job
        // The caller suspends until the run finishes or is cancelled.
        job.join()
    }

    /** 补抢：错过开抢后按已保存计划中启用的志愿执行。 */
    fun runCatchupFromPlan() {
        if (busy) return
        val ctx = QiangKeApp.appContext
        // After a process restart the in-memory id may be empty, so it is restored from the saved
        // login before the plan is read.
        if (CourseRepository.currentStudentId.isBlank()) {
            val saved = LoginPrefs.load(ctx)
            if (saved.studentId.isNotBlank()) CourseRepository.currentStudentId = saved.studentId
        }
        val sid = CourseRepository.currentStudentId
        // Only enabled items run. The plan is looked up by student id, so a blank id gives an
        // empty list and the run fails early.
        val items = GrabPlanStore.items(studentId = sid).filter { it.enabled }
        if (sid.isBlank() || items.isEmpty()) {
            setPhase(Phase.FAILED, "计划为空，未执行")
            log("补抢但计划为空")
            return
        }
        startRunnerService()
        log("错过补抢：${items.size} 门志愿")
        runJob = scope.launch { executeCatchupPlan(items) }
    }

    private fun startRunnerService() {
        // Any exception from starting the foreground service is swallowed, and the run continues
        // without it.
        runCatching {
            ContextCompat.startForegroundService(
                QiangKeApp.appContext,
                Intent(QiangKeApp.appContext, GrabRunnerService::class.java)
                    .putExtra("trigger", "manual")
            )
        }
    }

    /** 闹钟触发入口。 */
    fun launchFromAlarm() {
        if (busy) {
            log("闹钟触发时已在执行，忽略")
            return
        }
        val ctx = QiangKeApp.appContext
        // The same id restore as in catch-up, because an alarm can fire in a freshly started
        // process.
        if (CourseRepository.currentStudentId.isBlank()) {
            val saved = LoginPrefs.load(ctx)
            if (saved.studentId.isNotBlank()) CourseRepository.currentStudentId = saved.studentId
        }
        val sid = CourseRepository.currentStudentId
        val items = GrabPlanStore.items(studentId = sid).filter { it.enabled }
        if (sid.isBlank() || items.isEmpty()) {
            setPhase(Phase.FAILED, "计划为空，未执行")
            log("闹钟触发但计划为空")
            return
        }
        log("定时触发：${items.size} 门志愿")
        runJob = scope.launch { executeAlarmPlan(items) }
    }

    /**
     * Does nothing when no job has been launched. Otherwise execute sees the cancellation at its
     * next suspension point and ends in CANCELLED.
     */
    fun cancel() {
        runJob?.cancel()
    }

    // ---------- 核心执行流水线 ----------

    @Suppress("ReturnCount")
    internal suspend fun execute(items: List<GrabPlanItem>, trigger: String) {
        if (items.isEmpty()) {
            setPhase(Phase.FAILED, "志愿篮为空")
            return
        }
        val ctx = QiangKeApp.appContext
        val sid = CourseRepository.currentStudentId
        // The armed flag is cleared as soon as an alarm or catch-up run starts, so restoreArm
        // returns early and does not reschedule this plan. A manual run keeps a pending arm.
        if (trigger != "manual") GrabPlanStore.setArmed(ctx, sid, false)
        // Example: a 5-minute window gives 300000 ms. The deadline is fixed here, before session
        // warm-up, so time spent preparing is taken from the window.
        val windowMs = GrabPlanStore.windowMinutes(ctx, sid) * 60_000L
        val deadline = System.currentTimeMillis() + windowMs
        // Example: a 3 s setting gives 3000 ms between seat checks.
        val pollMs = GrabPlanStore.pollIntervalSec(ctx, sid) * 1000L
        val triggerLabel = when (trigger) {
            "alarm" -> "定时"
            "catchup" -> "补抢"
            else -> "手动"
        }
        // From here on, the finally block clears this flag on every exit path, including the early
        // return when the session is not ready.
        CourseRepository.setGrabBusy(true)
        setPhase(Phase.PREPARING, "正在准备会话")
        log("执行开始（$triggerLabel）：${items.size} 门，窗口 ${GrabPlanStore.windowMinutes(ctx, sid)} 分钟")

        // 统计基准：总数 = 志愿篮数量
        val total = items.size
        var success = 0
        var fail = 0
        // Counters restart from zero for each run, and total is the number of items passed in.
        CourseRepository.setGrabStats(total, 0, 0)
        try {
            // 1) 会话预热：最长 120s，超时则放弃
            val ready = if (CourseRepository.isDemoMode) {
                log("演示模式：模拟提交，不触网")
                true
            } else {
                // On timeout this yields null, and null is treated the same as a failed session.
                val ok = withTimeoutOrNull(120_000L) { ensureSessionForExecute(ctx) }
                if (ok == true) {
                    log("会话就绪，开始提交")
                    // 记录提交前已选课程，用于确认真实结果
                    setPhase(Phase.PREPARING, "正在记录提交前选课状态")
                    // The returned flag is only logged; the run continues either way.
                    val baselineOk = CourseRepository.snapshotSelectedBaseline()
                    log(if (baselineOk) "已记录提交前选课状态，用于确认真实结果" else "未能记录提交前状态，本次结果将按「未确认」上报")
                    true
                } else {
                    setPhase(Phase.FAILED, "会话恢复失败，未能登录教务系统")
                    log("会话预热失败，放弃执行（未提交任何选课请求）")
                    false
                }
            }
            // Returning here still runs the finally block, so busy is cleared and the guard is
            // re-evaluated.
            if (!ready) return

            setPhase(Phase.RUNNING, "提交中 0/${total}")

            // 2) 首轮逐门提交
            val waitingSeats = mutableListOf<GrabPlanItem>()
            for ((idx, item) in items.withIndex()) {
                // Checked at the top of each item, so a cancel stops the run before the next
                // submission.
                currentCoroutineContext().ensureActive()
                CourseRepository.setCourseStatus(item.courseId, GrabStatus.PENDING)
                CourseRepository.noteAttempt(item.courseId, 0, "正在提交选课", GrabFailureType.NONE, false)
                // var because a session failure triggers one more submit after the session is
                // re-established. There is only a single retry per item in this round.
                var r = doSubmit(item)
                // 会话失效：恢复会话后重提一次
                if (!r.success && r.failureType == GrabFailureType.SESSION && !CourseRepository.isDemoMode) {
                    log("《${item.name}》会话失效，恢复会话后重试")
                    if (ensureSessionForExecute(ctx)) {
                        r = doSubmit(item)
                    } else {
                        log("会话恢复未成功，按失败处理")
                    }
                }
                // Each item counts exactly once in the first round, so success + fail equals the
                // number processed.
                if (r.success) success++ else fail++
                CourseRepository.setCourseStatus(item.courseId, if (r.success) GrabStatus.SUCCESS else GrabStatus.FAIL)
                CourseRepository.setGrabStats(total, success, fail)
                setPhase(Phase.RUNNING, "提交中 ${idx + 1}/$total · 成功 $success 失败 $fail")
                // Only business failures on items that opted in are polled again. Session or other
                // failures stay FAIL.
                if (!r.success && r.failureType == GrabFailureType.BUSINESS && item.waitForSeats) {
                    waitingSeats.add(item)
                }
                delay(700) // 首轮每门之间的间隔
            }

            if (waitingSeats.isNotEmpty()) {
                log("${waitingSeats.size} 门进入余量回查，窗口至 ${fmt(deadline)}")
            }

            // 3) 余量回查：按余量达阈重提，直到窗口截止
            while (waitingSeats.isNotEmpty() && System.currentTimeMillis() < deadline) {
                currentCoroutineContext().ensureActive()
                // Items rotate through the list: take the head, then put it back at the tail if it
                // is still waiting. Example: 2 waiting items with a 3000 ms poll means each one is
                // checked about every 6 s, plus request time.
                val item = waitingSeats.removeAt(0)
                // In demo mode there is no network call; the seat count is always 0.
                val seats = if (CourseRepository.isDemoMode) 0 else seatsOf(toCourse(item))
                // Unknown seats (null) never trigger a resubmit; the item just goes back to the
                // tail.
                if (seats != null && seats >= item.minSeats) {
                    log("《${item.name}》余量 $seats ≥ ${item.minSeats}，重新提交")
                    CourseRepository.setCourseStatus(item.courseId, GrabStatus.PENDING)
                    val r = doSubmit(item)
                    // A late success moves one count from fail to success. Example: 1 success and
                    // 2 fails, then one recheck succeeds, gives 2 and 1.
                    if (r.success) {
                        success++
                        fail--
                    } else if (r.failureType == GrabFailureType.SESSION && !CourseRepository.isDemoMode) {
                        log("会话失效，尝试恢复后继续等待")
                        ensureSessionForExecute(ctx)
                        waitingSeats.add(item) // 放回等待队列
                    } else if (!isHardBusinessReject(r.message)) {
                        // 非硬性拒绝，继续等待余量变化
                        waitingSeats.add(item)
                    } else {
                        // 硬性业务拒绝：轮询无意义，移出 waitingSeats
                        log("《${item.name}》被教务硬性拒绝（${r.message}），退出余量等待")
                    }
                    // The status is written after every branch. A hard-rejected item stays FAIL
                    // and leaves the list, so it is not polled again.
                    CourseRepository.setCourseStatus(item.courseId, if (r.success) GrabStatus.SUCCESS else GrabStatus.FAIL)
                    CourseRepository.setGrabStats(total, success, fail)
                } else {
                    waitingSeats.add(item)
                    log("《${item.name}》余量 ${seats ?: "未知"} < ${item.minSeats}，继续等待")
                }
                // The deadline is only checked before each iteration, so a submit that starts just
                // before it may finish after it.
                delay(pollMs)
            }

            // Any items still in the list ran out of window without reaching their seat threshold.
            val doneMsg = if (waitingSeats.isEmpty()) {
                "执行完成：成功 $success / 失败 $fail"
            } else {
                "窗口结束：成功 $success / 失败 $fail（${waitingSeats.size} 门未等到余量）"
            }
            setPhase(Phase.DONE, doneMsg)
            log(doneMsg)
        } catch (e: CancellationException) {
            setPhase(Phase.CANCELLED, "已手动取消")
            log("执行已取消")
            // Rethrown so the job still completes as cancelled, and runImmediate's join returns.
            throw e
        } catch (e: Exception) {
            // Any other exception ends the run as FAILED and is not rethrown.
            Log.e(TAG, "执行异常", e)
            setPhase(Phase.FAILED, "执行异常：${e.message ?: "未知错误"}")
        } finally {
            // 无论成败/取消/异常，都清除 busy 标记并重评估保活
            _state.value = _state.value.copy(finishedAt = System.currentTimeMillis())
            CourseRepository.setGrabBusy(false)
            // The guard service is re-evaluated after each run; a failure here is ignored.
            runCatching { GuardService.ensure(ctx) }
        }
    }

    /**
     * 提交一门志愿：走带重试的提交。
     * 演示模式直接模拟成功。
     */
    private suspend fun doSubmit(item: GrabPlanItem): CourseRepository.SubmitResult {
        if (CourseRepository.isDemoMode) {
            // The delay mimics network time, so demo runs still step through the PENDING and
            // SUCCESS statuses.
            kotlinx.coroutines.delay(500)
            return CourseRepository.SubmitResult(true, "演示提交成功", attempts = 1)
        }
        // The item is turned into a minimal Course that carries only the identifying fields.
        return CourseRepository.submitWithRetry(toCourse(item))
    }

    /**
     * 确保当前有可用教务会话。
     * 内存中无有效会话时，用保存的凭据自动登录（最多两次，每次最长 45s）。
     * 无凭据或登录失败返回 false。
     */
    internal suspend fun ensureSession(ctx: Context): Boolean {
        val vpn2Ok = NetworkManager.isVPN2Authenticated || !NetworkManager.isVPN2Active
        // Fast path: no login is done when an id is set, the VPN2 check passes and session cookies
        // exist. vpn2Ok is true when VPN2 is inactive or already authenticated.
        if (CourseRepository.currentStudentId.isNotBlank() && vpn2Ok && !NetworkManager.sessionCookiesEmpty) return true
        log("内存无有效会话，尝试用保存的凭据自动登录")
        val saved = LoginPrefs.load(ctx)
        // An automatic login needs the remember flag plus a stored id and password; otherwise the
        // call gives up at once.
        if (!saved.remember || saved.studentId.isEmpty() || saved.casPassword.isEmpty()) {
            log("无保存凭据，无法自动恢复会话")
            return false
        }
        // At most two attempts. The worst case is 45 s + 3 s + 45 s = 93 s before returning false.
        repeat(2) { attempt ->
            val res = withTimeoutOrNull(45_000L) { CourseRepository.ensureSessionOk(saved) }
            if (res == true) return true
            // The pause is only between the two attempts, not after the last one.
            if (attempt == 0) delay(3000)
        }
        return false
    }

    // ---------- 工具 ----------

    private fun itemFromCourses(courseId: String): GrabPlanItem? {
        // Returns null when the id is not in the in-memory course list; runImmediate treats that
        // as a local failure.
        val c = CourseRepository.courses.value.firstOrNull { it.id == courseId } ?: return null
        // Plan-only fields are not passed, so they keep the data class defaults.
        return GrabPlanItem(
            courseId = c.id,
            courseCode = c.courseCode,
            name = c.name,
            teacher = c.teacher,
            schedule = c.schedule
        )
    }

    /**
     * Only the id, name, teacher, course code and schedule carry real values. The rest are zero or
     * empty placeholders for the submit and detail calls.
     */
    private fun toCourse(it: GrabPlanItem): Course = Course(
        id = it.courseId,
        name = it.name,
        teacher = it.teacher,
        credits = 0f,
        category = "",
        priority = Priority.NORMAL,
        campus = "",
        courseCode = it.courseCode,
        capacity = 0,
        enrolled = 0,
        rating = 0f,
        ratingCount = 0,
        schedule = it.schedule,
        location = "",
        reason = ""
    )

    /** 查询某课余量（成功返回数字，失败 null）。 */
    private suspend fun seatsOf(course: Course): Int? =
        suspendCancellableCoroutine<Int?> { cont ->
            CourseApiRepository.loadCourseDetail(course.courseCode, course.id.removePrefix("jwc_").substringAfterLast('_', ""),
                object : CourseApiRepository.CourseDetailCallback {
                    override fun onDetailLoaded(detail: CourseDetail) {
                        // Example: capacity 50 and enrolled 48 gives 2. A capacity of 0 or less
                        // gives null, which the recheck loop treats as unknown.
                        cont.resume(if (detail.capacity > 0) detail.capacity - detail.enrolled else null)
                    }
                    // A failed detail load also resumes with null, so one poll error does not end
                    // the wait.
                    override fun onError(message: String) = cont.resume(null)
                })
        }

    /**
     * 硬性业务拒绝关键词（冲突/重复/资格/规则等），
     * 命中则轮询不会成功，移出 waitingSeats。名额约束（已满/名额不足）不在此列。
     */
    private fun isHardBusinessReject(message: String): Boolean = BLOCK_KEYWORDS.any { message.contains(it) }

    /**
     * Matched as plain substrings anywhere in the server message, so one hit is enough to stop
     * polling that item.
     */
    private val BLOCK_KEYWORDS = listOf("冲突", "重复", "已选", "不允许", "限制", "规则", "资格")

    /**
     * Uses the same timestamp format as log, but does not touch state; arm builds its fresh log
     * list from this.
     */
    private fun logLine(s: String): String = "[${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())}] $s"
}
