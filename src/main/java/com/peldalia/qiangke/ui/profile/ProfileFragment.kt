/*
 * Shows the student's profile card, credit progress and entry rows for other screens, and redraws
 * whenever the activity-scoped MainViewModel emits a StudentInfo. onViewCreated collects
 * studentInfo while the view is at least STARTED and wires every click listener. onResume
 * refreshes the activation and notification subtitles and, outside demo mode, asks the view model
 * to reload. updateUI picks a required-credit figure and fills the total card, then either plays
 * the one-time entry animation or sets final values directly. Animators and delayed Runnables are
 * recorded so cancelCreditAnimations can stop them before values are set directly or the view is
 * destroyed.
 */
package com.peldalia.qiangke.ui.profile

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.databinding.FragmentProfileBinding
import com.peldalia.qiangke.ui.MainActivity
import com.peldalia.qiangke.ui.MainViewModel
import com.peldalia.qiangke.ui.about.AboutDialog
import com.peldalia.qiangke.ui.announcement.AnnouncementDialog
import com.peldalia.qiangke.ui.confirm.ConfirmDialogs
import com.peldalia.qiangke.ui.feedback.FeedbackSheet
import com.peldalia.qiangke.ui.grab.ActivationActivity
import com.peldalia.qiangke.ui.notice.NoticeActivity
import com.peldalia.qiangke.ui.notify.NotifySettingsActivity
import com.peldalia.qiangke.ui.settings.SettingsActivity
import com.peldalia.qiangke.util.Format
import com.peldalia.qiangke.util.NotifyPrefs
import com.peldalia.qiangke.util.UnlockAccess
import com.peldalia.qiangke.util.UpdateChecker
import com.peldalia.qiangke.widget.WidgetConfigActivity
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.launch

/**
 * 个人中心：学生信息卡、学分达成进度（总进度环 + 四行分类条形）与各功能入口。
 */
class ProfileFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window, which is why refreshNotifyBadge checks this backing field first.
     */
    private var _binding: FragmentProfileBinding? = null
    private val binding get() = _binding!!
    /**
     * Scoped to the hosting activity, so the studentInfo flow and loadStudentInfo calls are shared
     * with anything else using the same activity's MainViewModel.
     */
    private val viewModel: MainViewModel by activityViewModels()

    /** 学分总百分比动画引用，切走 tab / 重进时取消，避免残留回调打空视图 */
    private var percentAnimator: ValueAnimator? = null

    /** 逐条延迟动画 Runnable，切走 tab 时必须与 Animator 一并取消，否则后台触发 setProgressCompat 导致错位 */
    private val animHandlers: MutableList<Runnable> = mutableListOf()

    /**
     * Bound to the main looper, so posted bar Runnables run on the UI thread, and the same
     * instance is used to remove them in cancelCreditAnimations.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collection stops when the view drops below STARTED and restarts when it returns, and it
        // ends with the view lifecycle, so updateUI only runs while binding exists.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.studentInfo.collect { info ->
                    updateUI(info)
                }
            }
        }

        binding.btnLogout.setOnClickListener {
            // Logout runs only from the confirmation callback, and the safe cast makes it a no-op
            // if the host is not MainActivity.
            ConfirmDialogs.showLogout(requireActivity()) {
                (activity as? MainActivity)?.logoutToLogin()
            }
        }

        binding.rowFeedback.setOnClickListener { FeedbackSheet.show(this) }
        binding.rowActivation.setOnClickListener {
            startActivity(Intent(requireContext(), ActivationActivity::class.java))
        }
        // Called here and again in onResume, so the subtitle reflects state changed inside
        // ActivationActivity after returning.
        refreshActivationSub()
        binding.rowWidget.setOnClickListener {
            startActivity(Intent(requireContext(), WidgetConfigActivity::class.java))
        }
        binding.rowNotify.setOnClickListener {
            startActivity(Intent(requireContext(), NotifySettingsActivity::class.java))
        }
        refreshNotifyBadge()
        // The version name is read once, when the view is created.
        binding.tvAboutSub.text = "v${UpdateChecker.currentVersionName(requireContext())} · 介绍与联系方式"
        binding.rowAbout.setOnClickListener { AboutDialog.show(this) }

        binding.rowPrivacy.setOnClickListener {
            // Static privacy summary; its action opens NoticeActivity with extra_read_only set to
            // true.
            AnnouncementDialog.show(
                requireContext(),
                AnnouncementDialog.Spec(
                    "隐私与匿名统计",
                    "隐私",
                    "须知摘要",
                    "统计数据按汇总口径上报，不含成绩、课表等教务明细。",
                    listOf(
                        AnnouncementDialog.Section(
                            "服务器会保存",
                            items = listOf(
                                "学号（识别权益与公告范围）",
                                "随机设备标识（非手机号/IMEI）",
                                "App 版本号、授权状态、公告已读状态",
                                "你主动提交的反馈内容",
                            ),
                        ),
                        AnnouncementDialog.Section(
                            "服务器不会保存",
                            blocked = true,
                            freeText = "教务密码、课程成绩课表、登录会话凭证。",
                        ),
                    ),
                    "完整说明见「用户须知 · 你的数据在哪里」。",
                    action = { startActivity(Intent(requireContext(), NoticeActivity::class.java).putExtra("extra_read_only", true)) },
                ),
            )
        }

        // One listener shared by the settings row and the settings button, so both open the same
        // screen.
        val toSettings = View.OnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java))
        }
        binding.rowSettings.setOnClickListener(toSettings)
        binding.btnSettings.setOnClickListener(toSettings)
    }

    override fun onResume() {
        super.onResume()
        // Resuming re-reads values that the launched activities may have changed while this
        // fragment was paused.
        refreshActivationSub()
        refreshNotifyBadge()
        // 非演示模式下刷新学生信息
        if (!CourseRepository.isDemoMode) viewModel.loadStudentInfo()
    }

    private fun refreshNotifyBadge() {
        // Returns early when the view is gone; otherwise the badge shows only when at least one
        // option is enabled, e.g. 3 enabled gives a visible badge with 3, while 0 hides it with
        // GONE.
        if (_binding == null) return
        val n = NotifyPrefs.enabledCount(requireContext())
        if (n > 0) {
            binding.tvNotifyBadge.visibility = View.VISIBLE
            binding.tvNotifyBadge.text = "已开 $n 项"
        } else {
            binding.tvNotifyBadge.visibility = View.GONE
        }
    }

    private fun refreshActivationSub() {
        // Flags are checked in the order insider, unlocked, expired, so insider wins if several
        // are set; with none set the default subtitle is shown.
        val s = UnlockAccess.stateOf(requireContext(), CourseRepository.currentStudentId)
        binding.tvActivationSub.text = when {
            s.insider -> "已启用 · 长期有效"
            s.unlocked -> "已启用 · 有效期至 ${s.expiry}"
            s.expired -> "已到期 · 输入新授权码续期"
            else -> "支持持续维护 · 开通本学期辅助功能"
        }
    }

    private fun updateUI(info: StudentInfo) {
        // True when either name or student id is present; it is used only to choose the
        // placeholder for an empty major line.
        val fromServer = info.name.isNotEmpty() || info.studentId.isNotEmpty()

        binding.tvStudentName.text = info.name.ifEmpty { "未获取到姓名" }
        // Shows the last character of the name, or a fixed single character when the name is
        // empty.
        binding.tvAvatar.text = info.name.takeLast(1).ifEmpty { "李" }

        binding.tvStudentId.text = if (info.studentId.isNotEmpty()) "学号：${info.studentId}" else ""

        val majorLine = buildString {
            // College is dropped when null, blank or equal to the major, so the same text is not
            // shown twice; e.g. college A, major B, grade G gives "A · B G级".
            val college = info.college.takeUnless { it.isNullOrBlank() || it == info.major }.orEmpty()
            if (college.isNotEmpty()) append(college)
            if (info.major.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append(info.major)
            }
            if (info.grade.isNotEmpty()) {
                if (isNotEmpty()) append(" ")
                append("${info.grade}级")
            }
        }
        // An empty line stays blank when some server data arrived, and otherwise prompts the user
        // to log in.
        binding.tvMajor.text = majorLine.ifEmpty {
            if (fromServer) "" else "登录后可同步个人信息"
        }

        // —— 学分达成 ——
        val requiredCredits = when {
            // The first positive value wins: requiredCredits, then minCredits, else targetCredits
            // as is; e.g. required 0 and min 160 gives 160, and a non-positive targetCredits then
            // fails the check below.
            info.requiredCredits > 0 -> info.requiredCredits
            info.minCredits > 0 -> info.minCredits
            else -> info.targetCredits
        }

        if (info.hasCredits && requiredCredits > 0) {
            val doneFmt = fmt(info.completedCredits)
            val targetFmt = fmt(requiredCredits)
            binding.tvCompletedCredits.text = doneFmt
            binding.tvTargetCredits.text = "$doneFmt / $targetFmt"
            // Clamped at zero, so 170 done of 160 required shows 0 rather than -10.
            val remaining = (requiredCredits - info.completedCredits).coerceAtLeast(0.0)
            binding.tvRemainingCredits.text = fmt(remaining)

            // Truncated, not rounded: 85.5 of 160 is 53.4, which shows as 53; any overshoot past
            // 100 is clamped.
            val totalPct = ((info.completedCredits / requiredCredits) * 100)
                .toInt()
                .coerceIn(0, 100)

            // 总进度卡片
            binding.layoutTotalProgress.visibility = View.VISIBLE
            binding.tvCreditDoneBig.text = doneFmt
            binding.tvCreditTargetSide.text = "/ $targetFmt"
            val brief = buildCreditBrief(info)
            binding.tvCreditBrief.visibility = if (brief.isEmpty()) View.GONE else View.VISIBLE
            binding.tvCreditBrief.text = brief

            // Plays only on the first eligible update in the process and never when the animator
            // duration scale is 0; the flag is set before playing, so later emissions take the
            // direct path.
            val animate = !creditAnimPlayed && !isReducedMotion()
            if (animate) {
                creditAnimPlayed = true
                playCreditEntryAnimation(info, totalPct, requiredCredits)
            } else {
                // Pending animations are cancelled first, so a late update listener or posted
                // Runnable cannot overwrite the final values set next.
                cancelCreditAnimations()
                binding.progressTotalRing.setProgressCompat(totalPct, false)
                binding.tvProgressPercent.text = "$totalPct%"
                bindCategoryBars(info, animate = false)
            }

            if (info.categoryCredits.isEmpty()) {
                // bindCategoryBars already hid the rows here; the note replaces them when there is
                // no category breakdown.
                setRowsVisible(false)
                binding.tvCreditNote.visibility = View.VISIBLE
                binding.tvCreditNote.text = buildCreditNote(info)
            } else {
                binding.tvCreditNote.visibility = View.GONE
            }
        } else {
            // Without usable credit data every figure resets to a placeholder, the ring returns to
            // 0 and any running animation is stopped.
            cancelCreditAnimations()
            binding.tvCompletedCredits.text = "--"
            binding.tvTargetCredits.text = "--"
            binding.tvRemainingCredits.text = "--"
            binding.tvCreditDoneBig.text = "--"
            binding.tvCreditTargetSide.text = ""
            binding.progressTotalRing.setProgressCompat(0, false)
            binding.tvProgressPercent.text = "--"
            binding.layoutTotalProgress.visibility = View.GONE
            binding.tvCreditBrief.visibility = View.GONE
            setRowsVisible(false)
            binding.tvCreditNote.visibility = View.GONE
        }

    }

    /**
     * 一次性播放入场动效：总进度环 + 分类条形 + 总比例数字。
     */
    private fun playCreditEntryAnimation(info: StudentInfo, totalPercent: Int, minTarget: Double) {
        // 环形从 0 推到总百分比
        binding.progressTotalRing.setProgressCompat(0, false)
        binding.tvProgressPercent.text = "0%"
        // The ring is first snapped to 0 without animation, so the animated call always rises from
        // zero; the indicator's own animation timing applies, not the 720 ms below.
        binding.progressTotalRing.setProgressCompat(totalPercent, true)
        // The previous animator is cancelled before it is replaced, so two update listeners never
        // write the same TextView.
        percentAnimator?.cancel()
        percentAnimator = ValueAnimator.ofInt(0, totalPercent).apply {
            duration = 720L
            interpolator = AnimationUtils.loadInterpolator(
                requireContext(), android.R.interpolator.fast_out_slow_in,
            )
            // Writes the current Int value on every frame, ending at totalPercent, e.g. 53%.
            addUpdateListener { a ->
                binding.tvProgressPercent.text = "${a.animatedValue}%"
            }
            start()
        }
        // 完成学分数字从 0 滚动至真值
        tweenDoneText(info.completedCredits, minTarget)
        // 分类条逐条错峰入场
        bindCategoryBars(info, animate = true)
    }

    private fun tweenDoneText(done: Double, target: Double) {
        // Interpolated as Float, so fractional credits pass through intermediate values; every
        // frame also rewrites the target side with the same fixed text.
        val anim = ValueAnimator.ofFloat(0f, done.toFloat()).apply {
            duration = 720L
            interpolator = AnimationUtils.loadInterpolator(
                requireContext(), android.R.interpolator.fast_out_slow_in,
            )
            addUpdateListener { a ->
                val v = (a.animatedValue as Float).toDouble()
                binding.tvCreditDoneBig.text = fmt(v)
                binding.tvCreditTargetSide.text = "/ ${fmt(target)}"
            }
        }
        anim.start()
        // Stored in the companion-level list rather than a field, and that list is what
        // cancelCreditAnimations clears.
        cancelableAnimators.add(anim)
    }

    /**
     * 四行条形：必修 / 专必 / 选修 / 通识。
     */
    private fun bindCategoryBars(info: StudentInfo, animate: Boolean) {
        // All four rows are hidden first, so rows left visible by an earlier bind do not linger;
        // with no categories the method exits with every row hidden.
        setRowsVisible(false)
        if (info.categoryCredits.isEmpty()) return
        data class RowBinding(
            val row: LinearLayout,
            val label: TextView,
            val bar: LinearProgressIndicator,
        )
        // The category list order decides the row, so index 0 goes to the first row; any category
        // after the fourth is skipped.
        val rows = listOf(
            RowBinding(binding.rowCompulsory, binding.tvCompulsory, binding.progressCompulsory),
            RowBinding(binding.rowMajorCompulsory, binding.tvMajorCompulsory, binding.progressMajorCompulsory),
            RowBinding(binding.rowElective, binding.tvElective, binding.progressElective),
            RowBinding(binding.rowGeneral, binding.tvGeneral, binding.progressGeneral),
        )
        val tones = listOf(
            R.color.veil_emerald,
            R.color.veil_orange,
            R.color.veil_yellow_ink,
            R.color.veil_mint_ink,
        )
        info.categoryCredits.forEachIndexed { idx, cat ->
            if (idx >= rows.size) return@forEachIndexed
            val (row, label, bar) = rows[idx]
            row.visibility = View.VISIBLE
            label.text = getString(
                R.string.plan_bar_format, cat.name, fmt(cat.done), fmt(cat.total),
            )
            /**
             * The tone is chosen by index modulo the tone count; with four rows and four tones
             * each row gets its own colour.
             */
            bar.setIndicatorColor(
                ContextCompat.getColor(requireContext(), tones[idx % tones.size]),
            )
            /**
             * For example, done 12 of total 40 gives 30; a total of 0 or less gives 0 instead of
             * dividing.
             */
            val pct = if (cat.total > 0) ((cat.done / cat.total) * 100).toInt().coerceIn(0, 100) else 0
            if (animate) {
                bar.setProgressCompat(0, false)
                val target = pct
                // The Runnable is recorded before posting so it can be removed later; the delays
                // are 40, 120, 200 and 280 ms for rows 0 to 3.
                val r = Runnable { bar.setProgressCompat(target, true) }
                animHandlers.add(r)
                // 错峰 80ms
                mainHandler.postDelayed(r, 40L + idx * 80L)
            } else {
                bar.setProgressCompat(pct, false)
            }
        }
    }

    /** 切走 Profile tab / 视图销毁前取消，避免数字停在 100% 且残留动画打空视图 */
    private fun cancelCreditAnimations() {
        // Stops all three kinds of pending work, and calling it with nothing pending does nothing,
        // since cancel is null-guarded and the lists may be empty.
        percentAnimator?.cancel()
        percentAnimator = null
        cancelableAnimators.forEach { it.cancel() }
        cancelableAnimators.clear()
        animHandlers.forEach { mainHandler.removeCallbacks(it) }
        animHandlers.clear()
    }

    private fun isReducedMotion(): Boolean {
        // Defaults to 1 when the setting is absent; only a scale of exactly 0 counts as reduced
        // motion, so 0.5 still animates.
        val scale = Settings.Global.getFloat(
            requireContext().contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        )
        return scale == 0f
    }

    /**
     * Every call in this class passes false; rows are made visible individually in
     * bindCategoryBars.
     */
    private fun setRowsVisible(visible: Boolean) {
        val v = if (visible) View.VISIBLE else View.GONE
        binding.rowCompulsory.visibility = v
        binding.rowMajorCompulsory.visibility = v
        binding.rowElective.visibility = v
        binding.rowGeneral.visibility = v
    }

    /** 分类明细缺失时的副文案。 */
    private fun buildCreditNote(info: StudentInfo): String {
        val builder = StringBuilder()
        // The plan name goes on its own line, then the metrics are joined with full-width spaces
        // around a dot; requiredCredits is preferred over minCredits, as in updateUI.
        if (info.planName.isNotEmpty()) builder.append(info.planName).append("\n")
        val metrics = mutableListOf<String>()
        if (info.passedCourses > 0) metrics.add("及格 ${info.passedCourses} 门")
        if (info.requiredCredits > 0) {
            metrics.add("毕业要求 ${fmt(info.requiredCredits)} 学分")
        } else if (info.minCredits > 0) {
            metrics.add("毕业最低 ${fmt(info.minCredits)} 学分")
        }
        if (info.groupTotal > 0) {
            metrics.add("课组完成 ${info.groupCompleted}/${info.groupTotal}")
        }
        if (info.planCourses.isNotEmpty()) {
            val passed = info.planCourses.count { it.passed }
            // For example, 30 plan courses with 22 passed gives 22 passed and 8 pending.
            metrics.add("已修 $passed 门 · 待修 ${info.planCourses.size - passed} 门（课程列表默认隐藏已修）")
        }
        if (metrics.isNotEmpty()) builder.append(metrics.joinToString("　·　"))
        // The fallback text appears only when there is neither a plan name nor any metric.
        return builder.toString().ifEmpty { "教务系统按学期汇总，暂未提供分类明细" }
    }

    private fun buildCreditBrief(info: StudentInfo): String {
        // Only positive counts are included; an empty result makes updateUI hide the brief view.
        val parts = mutableListOf<String>()
        if (info.passedCourses > 0) parts.add("及格 ${info.passedCourses} 门")
        if (info.groupTotal > 0) parts.add("课组 ${info.groupCompleted}/${info.groupTotal}")
        return parts.joinToString(" · ")
    }

    /**
     * Every credit number on this screen passes through Format.credit, so all of them share one
     * display format.
     */
    private fun fmt(v: Double) = Format.credit(v)

    override fun onDestroyView() {
        // Animations are cancelled before the binding is cleared, because their listeners and
        // Runnables read binding.
        cancelCreditAnimations()
        super.onDestroyView()
        _binding = null
    }

    /**
     * Companion state is process-wide and shared by every instance of this fragment: a recreated
     * fragment skips the entry animation, and its cancel call also stops animators that an earlier
     * instance registered.
     */
    companion object {
        /** 学分动效在进程内只播放一次：切 tab / 轮询 / 重进不重播。 */
        @Volatile
        private var creditAnimPlayed = false

        /** 完成学分数字动画，切走时取消 */
        private val cancelableAnimators: MutableList<ValueAnimator> = mutableListOf()
    }
}
