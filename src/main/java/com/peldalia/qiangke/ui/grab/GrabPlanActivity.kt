/*
 * Lets the user build and schedule a timed course-grab plan for the current student: plan items
 * can be reordered, removed or set to wait for seats, and the user picks a start time and
 * execution parameters. Every edit writes through GrabPlanStore, then refreshPlan re-reads the
 * store, so the screen is drawn from stored data rather than from state held here. Arming runs
 * onArmClicked, then an optional notification-permission request, then the continueArmFlow
 * confirmation, which passes the time to GrabPlanExecutor.arm. GrabPlanExecutor.state is rendered
 * while the screen is started, with a one-second tick that keeps the countdown moving.
 */
package com.peldalia.qiangke.ui.grab

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.peldalia.qiangke.data.model.GrabPlanItem
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.GrabPlanExecutor
import com.peldalia.qiangke.databinding.ActivityGrabPlanBinding
import com.peldalia.qiangke.util.BatteryGuard
import com.peldalia.qiangke.util.GrabPlanStore
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GrabPlanActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGrabPlanBinding
    private lateinit var adapter: GrabPlanAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With edge-to-edge drawing turned on, the insets listener below pads the root by the
        // system bar sizes so content does not sit under the status or navigation bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityGrabPlanBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, bars.top, 0, bars.bottom)
            insets
        }

        binding.btnBack.setOnClickListener { finish() }
        // The mode label is read once in onCreate and is not updated if demo mode changes while
        // this screen is open.
        binding.tvGrabMode.text = if (CourseRepository.isDemoMode) "演示模式" else "正式模式"

        // Every adapter callback identifies the plan item by courseId and routes to a method that
        // writes to the store and refreshes the list.
        adapter = GrabPlanAdapter(
            onWaitToggle = { id, wait -> toggleWait(id, wait) },
            onMove = { id, dir -> move(id, dir) },
            onRemove = { id -> remove(id) }
        )
        binding.rvPlan.layoutManager = LinearLayoutManager(this)
        binding.rvPlan.adapter = adapter

        binding.btnPickTime.setOnClickListener { pickDateTime() }
        binding.btnCancelArm.setOnClickListener {
            GrabPlanExecutor.disarm(this)
            refreshPlan()
            Toast.makeText(this, "已取消布阵", Toast.LENGTH_SHORT).show()
        }
        binding.btnArm.setOnClickListener { onArmClicked() }
        binding.cardParams.setOnClickListener { editParams() }

        // Called once here; repeatOnLifecycle inside it stops and restarts collection as the
        // screen leaves and re-enters STARTED, so it must not be repeated in onResume.
        observeExecutor()
    }

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the result API requires. Granted or not, the arm flow continues; a denial only shows a
     * toast.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                Toast.makeText(this, "未授予通知权限，执行进度将只在 App 内可见", Toast.LENGTH_LONG).show()
            }
            continueArmFlow()
        }

    override fun onResume() {
        super.onResume()
        refreshPlan()
        // The plan is redrawn before the executor restores its arm, and the missed-run prompt
        // comes last so it reads the freshest store values.
        GrabPlanExecutor.restoreArm(this)
        promptMissedCatchup()
    }

    /** 若记录了错过的开抢时刻且计划中有志愿，进入页面询问一次是否补抢（仅一次） */
    private fun promptMissedCatchup() {
        val missedAt = GrabPlanStore.missedAt(studentId = sid())
        // A stored value of zero or less means no missed run was recorded; nothing is asked while
        // the executor is busy, so a catch-up cannot start on top of a running pass.
        if (missedAt <= 0L || GrabPlanExecutor.busy) return
        if (GrabPlanStore.items(studentId = sid()).none { it.enabled }) return
        GrabPlanStore.setMissedAt(studentId = sid(), epochMs = 0L) // 只提示一次，无论答案如何都清掉
        val t = java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.getDefault())
            .format(java.util.Date(missedAt))
        MaterialAlertDialogBuilder(this)
            .setTitle("开抢闹钟未触发")
            .setMessage("布阵 $t 的定时抢没有触发记录（可能因重启或系统清理后台丢失），是否立即按计划补抢？")
            .setPositiveButton("立即补抢") { _, _ ->
                GrabPlanExecutor.runCatchupFromPlan()
                refreshPlan()
            }
            .setNegativeButton("暂不", null)
            .show()
    }

    /**
     * Read fresh on every call, so a change of logged-in student is picked up; onArmClicked treats
     * a blank id as not logged in.
     */
    private fun sid() = CourseRepository.currentStudentId

    // ---------- 数据 & 列表 ----------

    private fun refreshPlan() {
        val sid = sid()
        val list = GrabPlanStore.items(studentId = sid)
        adapter.submitList(list)
        binding.tvPlanEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        binding.rvPlan.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        val mins = GrabPlanStore.windowMinutes(studentId = sid())
        val sec = GrabPlanStore.pollIntervalSec(studentId = sid())
        binding.tvParams.text = "执行窗口 $mins 分钟 · 回查间隔 $sec 秒 · 点击修改"
        refreshTimeCard()
    }

    private fun refreshTimeCard() {
        val sid = sid()
        val at = GrabPlanStore.grabAt(studentId = sid)
        // Armed only counts while the stored time is still in the future: a stale armed flag whose
        // time has passed falls through to the "last time" branch, and a time of 0 shows "not
        // set".
        val armed = GrabPlanStore.armed(studentId = sid) && at > System.currentTimeMillis()
        binding.tvGrabTime.text = when {
            armed -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(Date(at))
            at > 0L -> "未布阵（上次：" +
                SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(at)) + "）"
            else -> "未设置"
        }
        binding.btnCancelArm.visibility = if (armed) View.VISIBLE else View.GONE
    }

    /**
     * Saves the whole list, replacing what was stored, then redraws from the store.
     */
    private fun persistPlanItems(items: List<GrabPlanItem>) {
        GrabPlanStore.saveItems(studentId = sid(), items = items)
        refreshPlan()
    }

    private fun toggleWait(courseId: String, wait: Boolean) {
        persistPlanItems(GrabPlanStore.items(studentId = sid()).map {
            // Only the item whose courseId matches is copied with the new flag; if none matches,
            // the list is saved unchanged.
            if (it.courseId == courseId) it.copy(waitForSeats = wait) else it
        })
    }

    private fun move(courseId: String, delta: Int) {
        // The reordering rule lives in GrabPlanStore.moveItem; delta is the direction value the
        // adapter passes.
        GrabPlanStore.moveItem(studentId = sid(), courseId = courseId, delta = delta)
        refreshPlan()
    }

    private fun remove(courseId: String) {
        persistPlanItems(GrabPlanStore.items(studentId = sid()).filterNot { it.courseId == courseId })
        // 同步从购物车移除该课程
        CourseRepository.removeFromCart(courseId)
        refreshPlan()
    }

    // ---------- 布阵 ----------

    private var pendingPickMs: Long = 0L

    private fun pickDateTime() {
        val picker = MaterialDatePicker.Builder.datePicker()
            .setTitleText("选择开抢日期")
            .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
            .build()
        picker.addOnPositiveButtonClickListener { utcMillis ->
            // MaterialDatePicker 返回的是 UTC 当日零点
            pendingPickMs = utcMillis
            showTimePicker()
        }
        picker.show(supportFragmentManager, "grab_date")
    }

    private fun showTimePicker() {
        val now = java.util.Calendar.getInstance()
        val timePicker = MaterialTimePicker.Builder()
            .setTimeFormat(TimeFormat.CLOCK_24H)
            .setHour(now.get(java.util.Calendar.HOUR_OF_DAY))
            .setMinute(now.get(java.util.Calendar.MINUTE))
            .setTitleText("选择开抢时刻（秒按 00 计）")
            .build()
        timePicker.addOnPositiveButtonClickListener {
            // The date fields are read in UTC and then applied to a local calendar. Example:
            // choosing 5 March returns midnight UTC on 5 March, which is 19:00 on 4 March at
            // UTC-5; reading the fields in UTC keeps the day as 5 March in every zone.
            val utcDay = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply { timeInMillis = pendingPickMs }
            val cal = java.util.Calendar.getInstance().apply {
                set(utcDay.get(java.util.Calendar.YEAR), utcDay.get(java.util.Calendar.MONTH), utcDay.get(java.util.Calendar.DAY_OF_MONTH))
                set(java.util.Calendar.HOUR_OF_DAY, timePicker.hour)
                set(java.util.Calendar.MINUTE, timePicker.minute)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }
            val ms = cal.timeInMillis
            // A moment equal to or before now is rejected and nothing is saved.
            if (ms <= System.currentTimeMillis()) {
                Toast.makeText(this, "所选时间已过去，请重新选择", Toast.LENGTH_SHORT).show()
                return@addOnPositiveButtonClickListener
            }
            // 改时间即作废旧布阵再重设
            if (GrabPlanStore.armed(studentId = sid())) GrabPlanExecutor.disarm(this)
            // Saving the time does not arm anything; arming happens only through the Arm button.
            GrabPlanStore.setGrabAt(studentId = sid(), epochMs = ms)
            refreshPlan()
            Toast.makeText(this, "时间已保存，点「布阵」后生效", Toast.LENGTH_SHORT).show()
        }
        timePicker.show(supportFragmentManager, "grab_time")
    }

    private fun editParams() {
        val ctxl = this
        // Each field starts from the stored value for the current student.
        val mins = EditText(ctxl).apply {
            hint = "执行窗口（分钟，1-60）"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(GrabPlanStore.windowMinutes(studentId = sid()).toString())
        }
        val sec = EditText(ctxl).apply {
            hint = "回查间隔（秒，2-30）"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(GrabPlanStore.pollIntervalSec(studentId = sid()).toString())
        }
        val lay = android.widget.LinearLayout(ctxl).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp.
            setPadding(64, 24, 64, 0)
            addView(mins)
            addView(sec)
        }
        MaterialAlertDialogBuilder(ctxl)
            .setTitle("执行参数")
            .setView(lay)
            .setPositiveButton("保存") { _, _ ->
                GrabPlanStore.setWindowMinutes(studentId = sid(), minutes = mins.text.toString().toIntOrNull() ?: 10)
                GrabPlanStore.setPollIntervalSec(studentId = sid(), sec = sec.text.toString().toIntOrNull() ?: 5)
                refreshPlan()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Checks run in order: login, at least one enabled item, then a future start time; the first
     * failure shows a toast and stops the flow.
     */
    private fun onArmClicked() {
        if (sid().isBlank()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        val waitCount = GrabPlanStore.items(studentId = sid()).count { it.enabled }
        if (waitCount == 0) {
            Toast.makeText(this, "志愿篮为空，先去「课程检索」加课", Toast.LENGTH_SHORT).show()
            return
        }
        val at = GrabPlanStore.grabAt(studentId = sid())
        if (at <= System.currentTimeMillis()) {
            Toast.makeText(this, "请先选择开抢时间", Toast.LENGTH_SHORT).show()
            return
        }
        // Android 13+ 申请通知权限，拒绝不阻断布阵
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // The flow pauses here and resumes in the notifPermission callback, which calls
            // continueArmFlow whatever the answer.
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        continueArmFlow()
    }

    private fun continueArmFlow() {
        // Time and count are read again because this can run later, after the permission dialog
        // closes.
        val at = GrabPlanStore.grabAt(studentId = sid())
        val waitCount = GrabPlanStore.items(studentId = sid()).count { it.enabled }
        val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date(at))
        val modeNote = if (CourseRepository.isDemoMode) {
            "演示模式：到点仅模拟提交，不会请求教务系统"
        } else {
            "到点将自动向教务系统提交选课请求（真实提交）"
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("确认布阵")
            .setMessage(
                "开抢时间：$timeStr\n" +
                "志愿：$waitCount 门（按顺序提交）\n\n" +
                modeNote + "\n\n" +
                "开抢前请保持电量与网络；执行中可随时在通知栏或本页取消。"
            )
            .setPositiveButton("确认布阵") { _, _ ->
                GrabPlanExecutor.arm(this, at)
                refreshPlan()
                Toast.makeText(this, "已布阵，到点自动执行", Toast.LENGTH_SHORT).show()
                // 布阵后若未加白名单，华为等会杀后台 -> 定时闹钟丢失。适时引导一次。
                maybePromptBatteryGuard()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun maybePromptBatteryGuard() {
        val ctx = this
        if (!BatteryGuard.shouldPrompt(ctx, "jw_arm")) return
        // The key is marked before the dialog is shown, so dismissing the dialog also counts as
        // having been prompted.
        BatteryGuard.markPrompted(ctx, "jw_arm")
        val tip = buildString {
            append("华为/荣耀等手机清理后台会连带取消定时闹钟，布阵可能到点不触发。")
            append("\n\n建议将本应用加入电池白名单")
            if (BatteryGuard.isHuaweiLike()) append("，并在「启动管理」中允许自启动与后台活动")
            append("；布阵期间通知栏的「守护中」常驻通知请勿清除。")
        }
        val b = MaterialAlertDialogBuilder(ctx)
            .setTitle("建议开启后台保活")
            .setMessage(tip)
            .setPositiveButton("一键加入白名单") { _, _ -> BatteryGuard.requestIgnore(this) }
            .setNegativeButton("暂不", null)
        // The startup-manager button is added only when the isHuaweiLike check passes, matching
        // the extra sentence in the tip above.
        if (BatteryGuard.isHuaweiLike()) {
            b.setNeutralButton("去启动管理") { _, _ -> BatteryGuard.openStartupManager(this) }
        }
        b.show()
    }

    private fun observeExecutor() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Both child coroutines are cancelled when the screen drops below STARTED and
                // relaunched when it is started again.
                launch {
                    GrabPlanExecutor.state.collect { st ->
                        renderState(st)
                    }
                }
                // 1Hz 倒计时
                launch {
                    // The state flow does not emit while the executor waits in ARMED, so this loop
                    // polls once a second to keep the countdown current; other phases redraw only
                    // when the flow emits.
                    while (true) {
                        if (GrabPlanExecutor.state.value.phase == GrabPlanExecutor.Phase.ARMED) {
                            renderState(GrabPlanExecutor.state.value)
                        }
                        delay(1000)
                    }
                }
            }
        }
    }

    /**
     * Turns an executor snapshot into the status text, the recent log and the time card; it is
     * called both by collection and by the once-a-second tick.
     */
    private fun renderState(st: GrabPlanExecutor.RunState) {
        binding.tvArmStatus.text = when (st.phase) {
            GrabPlanExecutor.Phase.IDLE -> {
                val at = GrabPlanStore.grabAt(studentId = sid())
                // A positive stored time shows "saved but not armed"; 0 shows "not armed".
                if (at > 0) "时间已保存，尚未布阵" else "未布阵"
            }
            GrabPlanExecutor.Phase.ARMED -> {
                val left = st.grabAt - System.currentTimeMillis()
                if (left > 0) {
                    // Example: 3,725,400 ms left gives s = 3725, shown as 01:02:05; once the time
                    // has passed, "about to run" is shown instead.
                    val s = left / 1000
                    String.format("已布阵 · 距开抢 %02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
                } else "已布阵 · 即将执行"
            }
            GrabPlanExecutor.Phase.PREPARING -> "会话预热中…"
            GrabPlanExecutor.Phase.RUNNING -> st.message.ifBlank { "执行中…" }
            // DONE shows the message as is, with no fallback, unlike the other finished phases.
            GrabPlanExecutor.Phase.DONE -> st.message
            GrabPlanExecutor.Phase.CANCELLED -> st.message.ifBlank { "已取消" }
            GrabPlanExecutor.Phase.FAILED -> st.message.ifBlank { "执行失败" }
        }
        if (st.log.isNotEmpty()) {
            binding.tvRunLog.visibility = View.VISIBLE
            // Only the last 8 log lines are shown, joined by newlines.
            binding.tvRunLog.text = st.log.takeLast(8).joinToString("\n")
        } else {
            binding.tvRunLog.visibility = View.GONE
        }
        // The time card is redrawn on every state change so its armed look and cancel button
        // follow the executor.
        refreshTimeCard()
    }
}
