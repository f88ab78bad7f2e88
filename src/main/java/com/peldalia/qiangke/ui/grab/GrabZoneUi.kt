/*
 * Turns the grab executor's state and the saved plan time into the texts and chip styling of the
 * grab zone. It holds no state. isArmed and resolveTarget read GrabPlanExecutor.state.value at
 * call time. The text functions take a target epoch in milliseconds, where zero or less means no
 * time is set and a value at or before now means grabbing has begun.
 */
package com.peldalia.qiangke.ui.grab

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.repository.GrabPlanExecutor
import com.peldalia.qiangke.data.repository.GrabPlanExecutor.Phase
import com.peldalia.qiangke.util.GrabPlanStore
import com.peldalia.qiangke.util.UnlockPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 抢课专区 · 纯渲染 helper。
 *
 *  目标时刻以 [GrabPlanExecutor] 为准：执行器处于 ARMED / PREPARING / RUNNING 且 grabAt
 *  有效时一律用 grabAt，否则回落到已保存的计划时刻。 */
object GrabZoneUi {

    /** 当前生效的目标开抢时刻：执行器为活跃态用其 grabAt，否则回落偏好里的计划时刻 */
    fun resolveTarget(studentId: String): Long {
        val s = GrabPlanExecutor.state.value
        // A positive grabAt counts only in ARMED, PREPARING or RUNNING; any other phase, or a
        // grabAt of 0, falls back to the per-student saved time.
        val live = s.grabAt > 0L && (
            s.phase == Phase.ARMED || s.phase == Phase.PREPARING || s.phase == Phase.RUNNING
        )
        return if (live) s.grabAt else GrabPlanStore.grabAt(studentId = studentId)
    }

    /** 执行器是否处于 ARMED */
    fun isArmed(): Boolean = GrabPlanExecutor.state.value.phase == Phase.ARMED

    /** 距开抢 hh:mm:ss；已过/进行中 "进行中"；未设 "—" */
    fun etaText(targetMs: Long, now: Long = System.currentTimeMillis()): String = when {
        targetMs <= 0L -> "—"
        targetMs <= now -> "进行中"
        else -> {
            // Whole seconds, truncated: 3,725,500 ms left gives 3725 s, shown as 01:02:05. Hours
            // are not wrapped at 24, so 100,000 s shows 27:46:40.
            val d = (targetMs - now) / 1000
            "%02d:%02d:%02d".format(d / 3600, (d % 3600) / 60, d % 60)
        }
    }

    /** hero 主标题："今天 HH:mm 开抢" / "M月d日 HH:mm 开抢" / 开抢进行中 / 选课窗口待开放 */
    fun heroTitle(targetMs: Long, now: Long = System.currentTimeMillis()): String = when {
        targetMs <= 0L -> "选课窗口待开放"
        targetMs <= now -> "开抢进行中"
        else -> {
            val fmtDay = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            // Comparing yyyyMMdd strings in the default time zone decides "same day", so a target
            // at 00:10 tomorrow shows its date even when it is under an hour away.
            val sameDay = fmtDay.format(Date(targetMs)) == fmtDay.format(Date(now))
            val datePart = if (sameDay) "今天"
            else SimpleDateFormat("M月d日", Locale.getDefault()).format(Date(targetMs))
            "$datePart ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(targetMs))} 开抢"
        }
    }

    /** hero 副标题：已布阵 / 已设时刻 / 未设时刻 的引导文案 */
    fun heroSub(targetMs: Long): String = when {
        // The armed state is checked before the saved time, so heroSub and countdownMeta show the
        // armed text even when targetMs is 0.
        isArmed() -> "志愿顺序已就绪 · 到点自动执行；也可手动点选"
        targetMs > 0 -> "已保存开抢时刻 · 布阵后到点自动执行"
        else -> "检索课程加入志愿篮 · 支持定时自动开抢"
    }

    /** 计时区状态元信息 */
    fun countdownMeta(targetMs: Long): String = when {
        isArmed() -> "教务选课池 · 预热完成"
        targetMs > 0 -> "已保存时刻 · 待布阵"
        else -> "未设置开抢时刻"
    }

    /** 已解锁 chip 的文案（"HH:mm 开抢"）；未设时刻返回 null */
    fun unlockedChipLabel(targetMs: Long): String? =
        if (targetMs > 0) {
            "${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(targetMs))} 开抢"
        } else null

    /** 三态 chip：去开通(warn) / 已启用(brand) / 已到期(muted)。
     *  背景、圆点与文案按态一起切换 */
    fun bindChip(
        box: View,
        dot: View,
        label: TextView,
        st: UnlockPrefs.State,
        unlockedTimeLabel: String?
    ) {
        val ctx = box.context
        // unlocked is tested before expired, so a state with both flags set renders as enabled.
        when {
            st.unlocked -> {
                box.setBackgroundResource(R.drawable.bg_chip_pill_brand)
                dot.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.grab_live_dot))
                label.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary_inverse))
                // Falls back to the generic label when unlockedChipLabel returned null for an
                // unset time.
                label.text = unlockedTimeLabel ?: "已启用"
            }
            st.expired -> {
                box.setBackgroundResource(R.drawable.bg_chip_pill_mute)
                dot.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.text_muted))
                label.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                label.text = "已到期"
            }
            else -> {
                box.setBackgroundResource(R.drawable.bg_chip_warn)
                dot.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.status_warn))
                label.setTextColor(ContextCompat.getColor(ctx, R.color.status_warn))
                label.text = "去开通"
            }
        }
    }
}
