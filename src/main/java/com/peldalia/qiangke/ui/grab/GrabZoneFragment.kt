/*
 * Hosts the grab-zone hub, where five entry cards each open a screen or activity only after a
 * feature-flag check and then an unlock check for the current student id. The unlock result is
 * cached in unlockedNow by refreshUnlockState, and every render method reads that flag to choose
 * between live badges and the locked badge, so the refresh must run before the renders. While the
 * view is at least STARTED, the selection list, grab stats and executor state drive the cart,
 * progress and plan renders. A one-second loop updates the countdown. A pulse animation runs only
 * while the page is unlocked and armed, and it is stopped in onDestroyView.
 */
package com.peldalia.qiangke.ui.grab

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.GrabStats
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.GrabPlanExecutor
import com.peldalia.qiangke.databinding.FragmentGrabZoneBinding
import com.peldalia.qiangke.ui.MainViewModel
import com.peldalia.qiangke.ui.admin.AdminConsoleActivity
import com.peldalia.qiangke.util.FeatureGate
import com.peldalia.qiangke.util.UnlockAccess
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 抢课二级页：三张主卡 + 工具入口。
 * - 每个入口先经 FeatureGate 门禁，再经 UnlockPrompt 校验当前学号的解锁状态。
 */
class GrabZoneFragment : Fragment() {

    private var _binding: FragmentGrabZoneBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * the view's lifetime.
     */
    private val binding get() = _binding!!
    private lateinit var vm: MainViewModel
    /**
     * Written only by refreshUnlockState. Read by renderTip, renderCart, renderStats, renderArm
     * and renderPulse to pick the locked or unlocked styling.
     */
    private var unlockedNow = false
    /**
     * Kept so startPulse can tell that an animation is already running and stopPulse can cancel
     * it.
     */
    private var pulseAnim: ObjectAnimator? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGrabZoneBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the host activity, so this instance outlives the fragment's view and is the
        // same one the activity hands out to other callers.
        vm = ViewModelProvider(requireActivity())[MainViewModel::class.java]

        binding.toolbarGrabZone.setNavigationOnClickListener { findNavController().navigateUp() }

        // 主卡 1 · 选课抢课：带 hideBar=true 打开课程页。
        binding.zoneCourses.setOnClickListener {
            // The navigation lambda goes into withGrabAccess, which goes into gated, so the
            // feature-flag check runs before the unlock check.
            gated("grab.courses") {
                withGrabAccess {
                    findNavController().navigate(
                        R.id.coursesFragment,
                        Bundle().apply { putBoolean("hideBar", true) }
                    )
                }
            }
        }
        // 主卡 2 · 抢课购物车。
        binding.zoneCart.setOnClickListener { gated("grab.cart") { withGrabAccess { findNavController().navigate(R.id.cartFragment) } } }
        // 主卡 3 · 抢课进度。
        binding.zoneProgress.setOnClickListener { gated("grab.progress") { withGrabAccess { findNavController().navigate(R.id.progressFragment) } } }
        // 抢课计划：通过门禁后打开 GrabPlanActivity。
        binding.zoneGrabPlan.setOnClickListener {
            gated("grab.labor_plan") { withGrabAccess { startActivity(Intent(requireContext(), GrabPlanActivity::class.java)) } }
        }
        // 抢课控制台：通过门禁后打开 AdminConsoleActivity。
        binding.zoneAdminConsole.setOnClickListener {
            gated("grab.console") { withGrabAccess { startActivity(Intent(requireContext(), AdminConsoleActivity::class.java)) } }
        }
        // 启用按钮：只弹出解锁提示，无后续动作。
        binding.btnGrabUnlock.setOnClickListener {
            // Passes an empty action, so the only effect is whatever UnlockPrompt itself shows.
            UnlockPrompt.requireUnlockedForStudent(requireContext(), CourseRepository.currentStudentId) { /* no-op */ }
        }

        // Sets unlockedNow before renderArm and before the collectors start, because their badge
        // logic depends on it.
        refreshUnlockState()
        renderArm()

        viewLifecycleOwner.lifecycleScope.launch {
            // The four child coroutines are cancelled when the view lifecycle drops below STARTED
            // and relaunched when it returns, so nothing renders while the page is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { vm.selected.collect { renderCart(it.size) } }
                launch { vm.grabStats.collect { renderStats(it) } }
                // The emitted value is ignored; any change just triggers a re-read of
                // GrabZoneUi.isArmed() inside renderArm.
                launch { GrabPlanExecutor.state.collect { renderArm() } }
                // 每秒刷新一次倒计时。
                launch {
                    // Ends only when repeatOnLifecycle cancels it at the delay.
                    while (true) {
                        binding.tvGrabCountdown.text =
                            GrabZoneUi.etaText(GrabZoneUi.resolveTarget(CourseRepository.currentStudentId))
                        // The target is resolved again on each tick, so a changed student id or
                        // target time appears within about a second.
                        delay(1000)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Returns early when there is no view, since both calls below dereference binding.
        // Otherwise the unlock state is re-read on every resume, so returning from another
        // activity shows any new unlock.
        if (_binding == null) return
        refreshUnlockState()
        renderArm()
    }

    private fun refreshUnlockState() {
        // Resolves the unlock state for whichever student id is current at this moment, not one
        // captured earlier.
        val state = UnlockAccess.stateOf(requireContext(), CourseRepository.currentStudentId)
        unlockedNow = state.unlocked
        GrabZoneUi.bindChip(binding.zoneChipBox, binding.zoneChipDot, binding.svcGrabChipPage, state,
            GrabZoneUi.unlockedChipLabel(GrabZoneUi.resolveTarget(CourseRepository.currentStudentId)))
        binding.grabHeroCard.visibility = if (unlockedNow) View.VISIBLE else View.GONE
        binding.grabLockCard.visibility = if (unlockedNow) View.GONE else View.VISIBLE
        // When locked, the tool card is dimmed to 45% opacity and the five cards below are
        // disabled, so their click listeners do not fire.
        binding.zoneToolCard.alpha = if (unlockedNow) 1f else 0.45f
        listOf(binding.zoneCourses, binding.zoneCart, binding.zoneProgress, binding.zoneGrabPlan, binding.zoneAdminConsole).forEach { it.isEnabled = unlockedNow }
        binding.tvToolMeta.text = if (unlockedNow) "5 项 · 按使用频率" else "启用后可用"
        // Both calls must come after unlockedNow is updated, because each branches on it.
        renderTip()
        renderPulse()
    }

    private fun renderTip() {
        if (unlockedNow) {
            binding.grabTipBar.setBackgroundResource(R.drawable.bg_tip_info)
            binding.grabTipIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.status_info))
            binding.tvGrabZoneTip.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_info))
            binding.tvGrabZoneTip.text = "满员课程可先进志愿篮「等余量」；窗口放量后自动再抢。开抢前请完成抢前检查。"
        } else {
            binding.grabTipBar.setBackgroundResource(R.drawable.bg_tip_warn)
            binding.grabTipIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.status_warn))
            binding.tvGrabZoneTip.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_warn))
            binding.tvGrabZoneTip.text = "本功能需启用后使用；可在「我的 · 为爱发电」开通。"
        }
    }

    private fun renderCart(count: Int) {
        binding.tvHeroCartCount.text = count.toString()
        // For example, count 3 gives "已有 3 门待抢", while 0 falls back to the generic hint.
        binding.zoneCartSub.text = if (count == 0) "管理待抢课程 · 顺序即抢课顺序" else "已有 $count 门待抢 · 顺序即抢课顺序"
        if (unlockedNow) {
            // When unlocked, the pill is hidden at zero and shows "N 门" otherwise. The locked path
            // always makes it visible with the locked label.
            binding.zoneCartPill.visibility = if (count > 0) View.VISIBLE else View.GONE
            binding.zoneCartPill.text = "$count 门"
            binding.zoneCartPill.setBackgroundResource(R.drawable.bg_pill_brand)
            binding.zoneCartPill.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_600))
        } else renderPillLocked(binding.zoneCartPill)
    }

    private fun renderStats(stats: GrabStats) {
        // allDone needs at least one item and no failures or pending items. The label follows the
        // order empty, then failures, then pending. For example, total 5, fail 1, pending 1 shows
        // "1 失败" in the warning color.
        val allDone = stats.total > 0 && stats.fail == 0 && stats.pending == 0
        val text = when {
            stats.total == 0 -> "等待"
            stats.fail > 0 -> "${stats.fail} 失败"
            stats.pending > 0 -> "${stats.pending} 等待"
            else -> "完成"
        }
        binding.tvHeroProgressState.text = text
        binding.tvHeroProgressState.setTextColor(ContextCompat.getColor(requireContext(),
            if (allDone) R.color.status_ok else R.color.status_warn))
        binding.zoneProgressSub.text =
            if (stats.total == 0) "成功 / 失败 / 等待 · 本轮日志" else "成功 ${stats.success} · 失败 ${stats.fail} · 等待 ${stats.pending}"
        if (unlockedNow) {
            binding.zoneProgressPill.text = text
            if (allDone) {
                binding.zoneProgressPill.setBackgroundResource(R.drawable.bg_chip_ok)
                binding.zoneProgressPill.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_ok))
            } else {
                binding.zoneProgressPill.setBackgroundResource(R.drawable.bg_chip_warn)
                binding.zoneProgressPill.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_warn))
            }
        } else renderPillLocked(binding.zoneProgressPill)
    }

    private fun renderArm() {
        val target = GrabZoneUi.resolveTarget(CourseRepository.currentStudentId)
        // Comes from GrabZoneUi and does not depend on the unlock state; renderPulse combines the
        // two.
        val armed = GrabZoneUi.isArmed()
        binding.tvGrabHeroTitle.text = GrabZoneUi.heroTitle(target)
        binding.tvGrabHeroSub.text = GrabZoneUi.heroSub(target)
        binding.tvGrabHeroEyebrow.text = if (armed) "选课窗口 · 监控中" else "选课窗口 · 待开放"
        binding.grabHeroPulse.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),
            if (armed) R.color.status_ok else R.color.text_muted))
        binding.tvGrabCountdownMeta.text = GrabZoneUi.countdownMeta(target)

        // When unlocked, armed wins over a set target, and a target above 0 counts as set. For
        // example, armed=false with target 0 gives "未布阵".
        if (!unlockedNow) renderPillLocked(binding.zonePlanPill)
        else when {
            armed -> { binding.zonePlanPill.text = "就绪"; binding.zonePlanPill.setBackgroundResource(R.drawable.bg_chip_ok); binding.zonePlanPill.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_ok)) }
            target > 0L -> { binding.zonePlanPill.text = "已设时"; binding.zonePlanPill.setBackgroundResource(R.drawable.bg_pill_mute); binding.zonePlanPill.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary)) }
            else -> { binding.zonePlanPill.text = "未布阵"; binding.zonePlanPill.setBackgroundResource(R.drawable.bg_pill_mute); binding.zonePlanPill.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary)) }
        }
        // Uses the same precedence as the plan pill, but shows a dash instead of the locked label
        // when not unlocked.
        binding.tvHeroPlanState.text = if (!unlockedNow) "—" else when {
            armed -> "就绪"
            target > 0L -> "已设时"
            else -> "未布阵"
        }
        binding.tvHeroPlanState.setTextColor(ContextCompat.getColor(requireContext(), if (!unlockedNow) R.color.text_muted else when {
            armed -> R.color.status_ok
            target > 0L -> R.color.text_secondary
            else -> R.color.text_muted
        }))
        // Called here as well as from refreshUnlockState, because either the armed state or the
        // unlock state can switch the pulse on or off.
        renderPulse()
    }

    /** 未解锁时徽章统一显示「未开通」。 */
    private fun renderPillLocked(pill: View) {
        // Views that are not TextViews are left untouched.
        if (pill is TextView) {
            pill.text = "未开通"
            pill.setBackgroundResource(R.drawable.bg_pill_mute)
            pill.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            pill.visibility = View.VISIBLE
        }
    }

    private fun renderPulse() {
        if (unlockedNow && GrabZoneUi.isArmed()) startPulse() else stopPulse()
    }

    private fun startPulse() {
        // Returns early so that repeated renderPulse calls do not create a second animator on the
        // same view.
        if (pulseAnim?.isRunning == true) return
        pulseAnim = ObjectAnimator.ofFloat(binding.grabHeroPulse, View.ALPHA, 1f, 0.25f).apply {
            // Fades from 1 to 0.25 over 900 ms and then reverses, giving a 1.8 s cycle that
            // repeats until stopPulse cancels it.
            duration = 900; repeatMode = ValueAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator(); start()
        }
    }
    /**
     * Resets alpha to 1 so that an animation cancelled mid-fade does not leave the dot dim. The
     * binding check lets this run when no view exists.
     */
    private fun stopPulse() { pulseAnim?.cancel(); pulseAnim = null; if (_binding != null) binding.grabHeroPulse.alpha = 1f }

    /** 经功能开关 flagKey 门禁后执行 action。 */
    private fun gated(flagKey: String, action: () -> Unit) = FeatureGate.require(requireContext(), flagKey, action)

    /** 经 UnlockPrompt 校验当前学号的解锁状态后执行 action。 */
    private fun withGrabAccess(action: () -> Unit) =
        UnlockPrompt.requireUnlockedForStudent(requireContext(), CourseRepository.currentStudentId, action)
    /**
     * stopPulse runs before _binding is cleared, so it can still reset the dot's alpha and release
     * the animator that targets that view.
     */
    override fun onDestroyView() { super.onDestroyView(); stopPulse(); _binding = null }
}
