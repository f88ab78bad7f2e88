/*
 * Runs the labor-club scheduled grab for the current student. The plan list, start time and run
 * parameters live in LaborGrabStore. Arming, immediate runs and cancellation go to
 * LaborGrabExecutor. Every edit is written to the store first, and then refreshPlan rebuilds the
 * list, time card and buttons from the store. Arming passes a fixed chain of checks: login, a
 * non-empty plan, a future time, and notification permission on Android 13+. Only then does it
 * show a confirmation dialog. Live executor state is collected only while the screen is started
 * and is drawn by renderState.
 */
package com.peldalia.qiangke.ui.services

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import androidx.recyclerview.widget.RecyclerView
import com.peldalia.qiangke.data.model.LaborPlanItem
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.LaborGrabExecutor
import com.peldalia.qiangke.databinding.ActivityGrabPlanBinding
import com.peldalia.qiangke.databinding.ItemGrabPlanBinding
import com.peldalia.qiangke.util.BatteryGuard
import com.peldalia.qiangke.util.LaborGrabLogStore
import com.peldalia.qiangke.util.LaborGrabStore
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/** 劳动俱乐部定时抢：计划列表、开抢时间、执行参数，布阵 / 立即执行 / 取消，执行实况与日志入口。 */
class LaborGrabPlanActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGrabPlanBinding
    /**
     * Holds its own copy of the rows and results. It is refilled only through refreshPlan and is
     * never edited in place.
     */
    private val adapter = PlanAdapter()

    /** 上次刷新计划时的执行结果；结果换了新实例才刷新计划（见 observeLaborGrabState）。 */
    internal var lastResults: Map<String, LaborGrabExecutor.ItemResult>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge. The insets listener below pads the root by the status and navigation
        // bar heights so content is not hidden under them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityGrabPlanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, bars.top, 0, bars.bottom)
            insets
        }

        binding.btnBack.setOnClickListener { finish() }
        binding.tvGrabMode.text = if (CourseRepository.isDemoMode) "演示模式" else "正式模式"
        binding.tvPlanHint.text = "活动顺序即报名顺序；未开放报名的活动在执行窗口内按重试间隔自动重试，已满员的不再重试。"
        binding.tvPlanEmpty.text = "计划为空，先在「劳动俱乐部」把活动加入定时抢"
        binding.rvPlan.layoutManager = LinearLayoutManager(this)
        binding.rvPlan.adapter = adapter

        binding.btnPickTime.setOnClickListener { pickDateTime() }
        // One button serves two roles, chosen by the executor's busy flag at click time. During a
        // run it cancels that run; otherwise it drops the stored arm and redraws.
        binding.btnCancelArm.setOnClickListener {
            if (LaborGrabExecutor.busy) {
                LaborGrabExecutor.cancel()
            } else {
                LaborGrabExecutor.disarm(this)
                refreshPlan()
                Toast.makeText(this, "已取消布阵", Toast.LENGTH_SHORT).show()
            }
        }
        binding.btnArm.setOnClickListener { onArmClicked() }
        binding.cardParams.setOnClickListener { editParams() }
        binding.tvRunLog.setOnClickListener { startActivity(Intent(this, LaborGrabLogActivity::class.java)) }

        // repeatOnLifecycle starts observing each time the activity reaches STARTED and cancels it
        // when stopped, so no state is drawn while the screen is in the background.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { observeLaborGrabState(this@LaborGrabPlanActivity) }
        }
    }

    /**
     * The launcher is registered as a field initializer so it exists before the activity starts,
     * which the Activity Result API requires. Arming continues whether permission is granted or
     * not; a denial only warns that progress will be visible in the app alone.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                Toast.makeText(this, "未授予通知权限，执行进度将只在 App 内可见", Toast.LENGTH_LONG).show()
            }
            continueArmFlow()
        }

    /**
     * Runs on every return to the screen. It reloads the plan, asks the executor to restore its
     * arm state, then checks for a missed start.
     */
    override fun onResume() {
        super.onResume()
        refreshPlan()
        LaborGrabExecutor.restoreArm(this)
        promptMissedCatchup()
    }

    /** 布阵的开抢时刻错过（闹钟未触发）且计划非空时，询问一次是否立即补抢 */
    private fun promptMissedCatchup() {
        // A stored value of zero or less means no missed start. The busy check returns before the
        // flag is cleared, so a miss seen during a run is asked about on a later resume.
        val missedAt = LaborGrabLogStore.missed(this, sid())
        if (missedAt <= 0L || LaborGrabExecutor.busy) return
        if (LaborGrabStore.items(this, sid()).none { it.enabled }) return
        // The flag is cleared before the dialog shows, which makes the question one-shot. Choosing
        // 暂不 or dismissing the dialog still consumes it.
        LaborGrabLogStore.setMissed(this, sid(), 0L)
        val t = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(missedAt))
        MaterialAlertDialogBuilder(this)
            .setTitle("开抢闹钟未触发")
            .setMessage("布阵 $t 的劳动定时抢没有触发记录（可能因重启或系统清理后台丢失），是否立即按计划补抢？")
            .setPositiveButton("立即补抢") { _, _ ->
                LaborGrabExecutor.runImmediate("catchup")
                refreshPlan()
            }
            .setNegativeButton("暂不", null)
            .show()
    }

    private fun sid() = CourseRepository.currentStudentId

    // ---------- 计划 ----------

    internal fun refreshPlan() {
        val sid = sid()
        val list = LaborGrabStore.items(this, sid)
        adapter.submit(list, lastResults.orEmpty())
        binding.tvPlanEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        binding.rvPlan.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        binding.tvParams.text = "执行窗口 ${LaborGrabStore.windowMinutes(this, sid)} 分钟 · " +
            "重试间隔 ${LaborGrabStore.pollIntervalSec(this, sid)} 秒 · 点击修改"
        refreshTimeCard()
    }

    private fun refreshTimeCard() {
        val sid = sid()
        val at = LaborGrabStore.grabAt(this, sid)
        // A stored arm counts only while its time is still ahead. For example, armed for 09:00 and
        // viewed at 09:01, the card takes the 未布阵（上次：…） branch. The cancel button then hides
        // unless a run is busy.
        val armed = LaborGrabStore.armed(this, sid) && at > System.currentTimeMillis()
        binding.tvGrabTime.text = when {
            armed -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(at))
            at > 0L -> "未布阵（上次：" + SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(at)) + "）"
            else -> "未设置"
        }
        val busy = LaborGrabExecutor.busy
        binding.btnCancelArm.text = if (busy) "取消执行" else "取消布阵"
        binding.btnCancelArm.visibility = if (armed || busy) View.VISIBLE else View.GONE
        binding.btnArm.isEnabled = !busy
    }

    /**
     * Persists the whole list first and then redraws, so the rows always match the stored order.
     */
    private fun update(items: List<LaborPlanItem>) {
        LaborGrabStore.saveItems(this, sid(), items)
        refreshPlan()
    }

    // ---------- 时间与参数 ----------

    private var pendingPickMs: Long = 0L

    /**
     * This is the first half of a two-step pick. The confirmed date is parked in pendingPickMs and
     * the time picker opens only after that. Cancelling the date dialog leaves the stored time
     * untouched.
     */
    private fun pickDateTime() {
        val picker = MaterialDatePicker.Builder.datePicker()
            .setTitleText("选择开抢日期")
            .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
            .build()
        picker.addOnPositiveButtonClickListener { utcMillis ->
            pendingPickMs = utcMillis
            showTimePicker()
        }
        picker.show(supportFragmentManager, "labor_grab_date")
    }

    private fun showTimePicker() {
        val now = Calendar.getInstance()
        val timePicker = MaterialTimePicker.Builder()
            .setTimeFormat(TimeFormat.CLOCK_24H)
            .setHour(now.get(Calendar.HOUR_OF_DAY))
            .setMinute(now.get(Calendar.MINUTE))
            .setTitleText("选择开抢时刻（秒按 00 计）")
            .build()
        timePicker.addOnPositiveButtonClickListener {
            // The date picker returns midnight UTC of the chosen day, so year, month and day are
            // read in UTC and then set on a local calendar. Reading them locally would shift the
            // day in zones behind UTC: in UTC−5, midnight UTC on the 3rd is 19:00 on the 2nd.
            val utcDay = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = pendingPickMs }
            val ms = Calendar.getInstance().apply {
                set(utcDay.get(Calendar.YEAR), utcDay.get(Calendar.MONTH), utcDay.get(Calendar.DAY_OF_MONTH))
                set(Calendar.HOUR_OF_DAY, timePicker.hour)
                set(Calendar.MINUTE, timePicker.minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // A time not in the future is refused, and nothing is saved; the user must open the
            // pickers again.
            if (ms <= System.currentTimeMillis()) {
                Toast.makeText(this, "所选时间已过去，请重新选择", Toast.LENGTH_SHORT).show()
                return@addOnPositiveButtonClickListener
            }
            // 改时间即作废旧布阵
            if (LaborGrabStore.armed(this, sid())) LaborGrabExecutor.disarm(this)
            // Only the time is stored here. Arming still needs the 布阵 button, so picking a time
            // never arms by itself.
            LaborGrabStore.setGrabAt(this, sid(), ms)
            refreshPlan()
            Toast.makeText(this, "时间已保存，点「布阵」后生效", Toast.LENGTH_SHORT).show()
        }
        timePicker.show(supportFragmentManager, "labor_grab_time")
    }

    /**
     * Both fields start with the stored values. The hints state ranges, but nothing here limits
     * the input to them.
     */
    private fun editParams() {
        val mins = EditText(this).apply {
            hint = "执行窗口（分钟，1-60）"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(LaborGrabStore.windowMinutes(this@LaborGrabPlanActivity, sid()).toString())
        }
        val sec = EditText(this).apply {
            hint = "重试间隔（秒，2-30）"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(LaborGrabStore.pollIntervalSec(this@LaborGrabPlanActivity, sid()).toString())
        }
        val lay = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(64, 24, 64, 0)
            addView(mins)
            addView(sec)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("执行参数")
            .setView(lay)
            .setPositiveButton("保存") { _, _ ->
                LaborGrabStore.setWindowMinutes(this, sid(), mins.text.toString().toIntOrNull() ?: 10)
                LaborGrabStore.setPollIntervalSec(this, sid(), sec.text.toString().toIntOrNull() ?: 5)
                refreshPlan()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---------- 布阵 / 立即执行 ----------

    private fun onArmClicked() {
        // Each check in turn stops the flow. The order is: no student id, then no enabled items,
        // then a start time not in the future. That last case offers an immediate run or a new
        // time pick instead of arming.
        if (sid().isBlank()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        val count = LaborGrabStore.items(this, sid()).count { it.enabled }
        if (count == 0) {
            Toast.makeText(this, "计划为空，先在劳动俱乐部把活动加入定时抢", Toast.LENGTH_SHORT).show()
            return
        }
        if (LaborGrabStore.grabAt(this, sid()) <= System.currentTimeMillis()) {
            MaterialAlertDialogBuilder(this)
                .setTitle("尚未选择开抢时间")
                .setMessage("可先选择开抢时间再布阵，也可以现在立即执行一次（$count 项活动）。")
                .setPositiveButton("立即执行") { _, _ -> runNow() }
                .setNegativeButton("去选时间") { _, _ -> pickDateTime() }
                .show()
            return
        }
        // On Android 13 and above the notification permission is requested first. continueArmFlow
        // then runs from the permission callback, not from here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        continueArmFlow()
    }

    /**
     * Rereads the time and the enabled count from the store instead of receiving them, because it
     * is also entered from the permission callback.
     */
    private fun continueArmFlow() {
        val at = LaborGrabStore.grabAt(this, sid())
        val count = LaborGrabStore.items(this, sid()).count { it.enabled }
        val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(at))
        val modeNote = if (CourseRepository.isDemoMode) "演示模式：到点仅模拟报名，不会请求劳动平台"
            else "到点将自动向劳动平台提交报名（真实提交），未开放的活动在窗口内重试"
        MaterialAlertDialogBuilder(this)
            .setTitle("确认布阵")
            .setMessage("开抢时间：$timeStr\n活动：$count 项（按顺序报名）\n\n$modeNote\n\n执行中可在本页取消。")
            .setPositiveButton("确认布阵") { _, _ ->
                if (LaborGrabExecutor.arm(this, at)) {
                    Toast.makeText(this, "已布阵，到点自动执行", Toast.LENGTH_SHORT).show()
                    maybePromptBatteryGuard()
                }
                refreshPlan()
            }
            .setNeutralButton("立即执行") { _, _ -> runNow() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun runNow() {
        LaborGrabExecutor.runImmediate()
        refreshPlan()
    }

    private fun maybePromptBatteryGuard() {
        // The key is marked before the dialog shows, so tapping 暂不 still counts as having been
        // prompted.
        if (!BatteryGuard.shouldPrompt(this, "labor_arm")) return
        BatteryGuard.markPrompted(this, "labor_arm")
        MaterialAlertDialogBuilder(this)
            .setTitle("建议开启后台保活")
            .setMessage("部分手机清理后台会连带取消定时闹钟，布阵可能到点不触发。\n\n建议将本应用加入电池白名单；布阵期间通知栏的「守护中」常驻通知请勿清除。")
            .setPositiveButton("一键加入白名单") { _, _ -> BatteryGuard.requestIgnore(this) }
            .setNegativeButton("暂不", null)
            .show()
    }

    // ---------- 实况 ----------

    internal fun renderState(st: LaborGrabExecutor.RunState) {
        // Builds the status line from the executor phase; ARMED counts down to st.grabAt.
        binding.tvArmStatus.text = when (st.phase) {
            LaborGrabExecutor.Phase.IDLE ->
                if (LaborGrabStore.grabAt(this, sid()) > 0) "时间已保存，尚未布阵" else "未布阵"
            LaborGrabExecutor.Phase.ARMED -> {
                // Example: 3,723,500 ms left gives s = 3723, shown as 01:02:03. Once the time has
                // passed the line reads 即将执行 until the phase changes.
                val left = st.grabAt - System.currentTimeMillis()
                if (left > 0) {
                    val s = left / 1000
                    String.format("已布阵 · 距开抢 %02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
                } else "已布阵 · 即将执行"
            }
            LaborGrabExecutor.Phase.PREPARING -> "会话预热中…"
            LaborGrabExecutor.Phase.RUNNING -> st.message.ifBlank { "执行中…" }
            LaborGrabExecutor.Phase.DONE -> st.message
            LaborGrabExecutor.Phase.CANCELLED -> st.message.ifBlank { "已取消" }
            LaborGrabExecutor.Phase.FAILED -> st.message.ifBlank { "执行失败" }
        }
        // 实况只留最近 8 行，点此进入完整执行日志
        binding.tvRunLog.visibility = View.VISIBLE
        // The log link is always shown; when the log is empty only the link text appears.
        binding.tvRunLog.text = (if (st.log.isNotEmpty()) st.log.takeLast(8).joinToString("\n") + "\n\n" else "") +
            "查看执行日志 ›"
        // Also redraws the time card, so the cancel button's label and the arm button follow each
        // state change.
        refreshTimeCard()
    }

    /** 计划行：显示顺序即报名顺序；开关对应 enabled；附上本次执行结果 */
    private inner class PlanAdapter : RecyclerView.Adapter<PlanAdapter.Holder>() {

        private var items: List<LaborPlanItem> = emptyList()
        private var results: Map<String, LaborGrabExecutor.ItemResult> = emptyMap()

        /**
         * Replaces both the items and the results and redraws every row; there is no diffing, so
         * each store change rebinds the whole list.
         */
        fun submit(list: List<LaborPlanItem>, res: Map<String, LaborGrabExecutor.ItemResult>) {
            items = list
            results = res
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemGrabPlanBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        /**
         * Position is passed through because the #n label and the up/down limits depend on it.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position], position)

        override fun getItemCount() = items.size

        inner class Holder(private val b: ItemGrabPlanBinding) : RecyclerView.ViewHolder(b.root) {
            fun bind(item: LaborPlanItem, position: Int) {
                b.tvPlanOrder.text = "#${position + 1}"
                b.tvPlanName.text = item.title
                // Results are matched by activityId, so a row shows a result only when the last
                // results contain that id.
                val r = results[item.activityId]
                // Example: club A, a blank start time, sign-up time S and a failed result M give
                // "A · S 开放报名", then a new line "❌ M".
                b.tvPlanMeta.text = listOfNotNull(
                    item.clubName.takeIf { it.isNotBlank() },
                    item.startTime.takeIf { it.isNotBlank() },
                    item.signUpStartAt.takeIf { it.isNotBlank() }?.let { "$it 开放报名" },
                ).joinToString(" · ") + (r?.let { "\n" + (if (it.success) "✅ " else "❌ ") + it.message } ?: "")

                // The old listener is removed before isChecked is set. A recycled holder still
                // carries its previous item's listener, and setting the state would fire it and
                // write a change to the store.
                b.swPlanWait.setOnCheckedChangeListener(null)
                b.swPlanWait.text = "启用"
                b.swPlanWait.isChecked = item.enabled
                b.swPlanWait.setOnCheckedChangeListener { _, on ->
                    update(LaborGrabStore.items(this@LaborGrabPlanActivity, sid()).map {
                        if (it.activityId == item.activityId) it.copy(enabled = on) else it
                    })
                }

                // The first row cannot move up and the last cannot move down; disabled arrows are
                // dimmed to 30% opacity.
                b.btnPlanUp.isEnabled = position > 0
                b.btnPlanDown.isEnabled = position < items.size - 1
                b.btnPlanUp.alpha = if (b.btnPlanUp.isEnabled) 1f else 0.3f
                b.btnPlanDown.alpha = if (b.btnPlanDown.isEnabled) 1f else 0.3f
                // moveItem shifts the item by -1 or +1 in the stored order; the redraw then
                // renumbers every row.
                b.btnPlanUp.setOnClickListener {
                    LaborGrabStore.moveItem(this@LaborGrabPlanActivity, sid(), item.activityId, -1); refreshPlan()
                }
                b.btnPlanDown.setOnClickListener {
                    LaborGrabStore.moveItem(this@LaborGrabPlanActivity, sid(), item.activityId, 1); refreshPlan()
                }
                b.btnPlanRemove.setOnClickListener {
                    LaborGrabStore.removeItem(this@LaborGrabPlanActivity, sid(), item.activityId); refreshPlan()
                }
            }
        }
    }
}
