/*
 * Shows the current student's log of automatic labor grab runs: a card with the last outcome, a
 * row of filter chips, and a newest-first timeline grouped by day. loadData builds the views once,
 * then fills the summary, chips and list. onResume refills the summary and list after the views
 * exist, so entries added to LaborGrabLogStore meanwhile show up on return. The chosen filter
 * lives in `filter`; a chip click changes it and redraws the chips and list. Log types are plain
 * strings: styleOf maps each to a tag and colors, and matches sorts them into filter groups.
 */
package com.peldalia.qiangke.ui.services

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.LaborGrabLogEntry
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.util.LaborGrabLogStore
import com.peldalia.qiangke.util.UnlockAccess
import com.google.android.material.appbar.MaterialToolbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LaborGrabLogActivity : BaseSvcActivity() {

    override val pageTitle get() = "执行日志"

    /**
     * Entries give the chip order, and each label is the chip text.
     */
    private enum class Filter(val label: String) { ALL("全部"), MISSED("未触发"), FAILED("失败"), SUCCESS("成功") }

    /**
     * Starts at ALL and changes only through a chip click.
     */
    private var filter = Filter.ALL
    /**
     * These views are created in buildContent; listBox being initialized is the sign that all of
     * them exist.
     */
    private lateinit var summaryCard: LinearLayout
    private lateinit var tvSumTitle: TextView
    private lateinit var tvSumValue: TextView
    private lateinit var tvSumSub: TextView
    private lateinit var chipRow: LinearLayout
    private lateinit var listBox: LinearLayout
    private lateinit var tvEmpty: TextView

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        // Leaves the page when the current student has not unlocked this feature.
        if (!UnlockAccess.isUnlocked(this, sid())) finish()
    }

    override fun loadData() {
        // Building only once keeps repeated loadData calls from adding duplicate views to
        // layoutContent.
        if (!::listBox.isInitialized) buildContent()
        renderSummary()
        renderChips()
        renderList()
        showContent()
    }

    override fun onResume() {
        super.onResume()
        // The guard keeps onResume from touching lateinit views before loadData has built them.
        // Chips are not redrawn because only a click changes the filter.
        if (::listBox.isInitialized) { renderSummary(); renderList() }
    }

    private fun sid() = CourseRepository.currentStudentId

    private fun buildContent() {
        tvSumTitle = textView("上次执行", 10f, R.color.text_muted).apply { letterSpacing = 0.08f }
        tvSumValue = textView("", 14f, R.color.text_primary, bold = true).apply { setPadding(0, dp(3), 0, 0) }
        tvSumSub = textView("", 11f, R.color.text_muted).apply { setPadding(0, dp(2), 0, 0) }
        summaryCard = card()
        summaryCard.addView(tvSumTitle); summaryCard.addView(tvSumValue); summaryCard.addView(tvSumSub)
        layoutContent.addView(summaryCard)

        chipRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(2), 0, dp(10))
        }
        layoutContent.addView(chipRow)

        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        tvEmpty = textView(
            "还没有执行记录\n\n布阵后到点自动执行时，这里会记录\n触发、会话恢复、逐项报名与结果",
            12f, R.color.text_muted
        ).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(60), 0, 0); visibility = View.GONE
        }
        layoutContent.addView(listBox)
        layoutContent.addView(tvEmpty)
    }

    // ── 上次执行摘要 ──

    private fun renderSummary() {
        val sid = sid()
        val last = LaborGrabLogStore.lastOutcome(studentId = sid)
        // Hides the card when there is no outcome or its finishedAt is not positive.
        if (last == null || last.finishedAt <= 0) {
            summaryCard.visibility = View.GONE; return
        }
        summaryCard.visibility = View.VISIBLE
        val t = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(last.finishedAt))
        // A blank message falls back to a default success or failure text.
        tvSumValue.text = if (last.ok) "✅ ${last.message.ifBlank { "执行完成" }}" else "❌ ${last.message.ifBlank { "未成功" }}"
        tvSumValue.setTextColor(color(if (last.ok) R.color.status_ok else R.color.status_fail))
        tvSumSub.text = buildString {
            append(t)
            // Any other trigger value adds nothing, so the line shows only the time.
            when (last.trigger) {
                "manual" -> append(" · 手动开抢")
                "alarm" -> append(" · 定时触发")
                "catchup" -> append(" · 错过补抢")
            }
            // For example, three results with two successes add " · 2 / 3 项成功"; with no results
            // the count is left out.
            if (last.results.isNotEmpty()) {
                val ok = last.results.count { it.success }
                append(" · $ok / ${last.results.size} 项成功")
            }
        }
    }

    // ── 筛选胶囊 ──

    private fun renderChips() {
        // Recreates every chip so that only the chip for the current filter is drawn as selected.
        chipRow.removeAllViews()
        Filter.entries.forEachIndexed { i, f ->
            val on = f == filter
            val chip = TextView(this).apply {
                text = f.label; textSize = 11f; typeface = android.graphics.Typeface.DEFAULT_BOLD
                setPadding(dp(12), dp(4), dp(12), dp(4))
                // -1 is the ARGB int for opaque white.
                setTextColor(if (on) -1 else color(R.color.text_secondary))
                background = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = dp(14).toFloat()
                    setColor(color(if (on) R.color.brand_primary else R.color.surface_card))
                    if (!on) setStroke(dp(1), color(R.color.border_default))
                }
                // -2 is WRAP_CONTENT. Only chips before the last get an end margin, so the row has
                // no trailing gap.
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                    if (i < Filter.entries.size - 1) marginEnd = dp(7)
                }
                // Redraws the chips to move the highlight, then refills the list with the new
                // filter.
                setOnClickListener { filter = f; renderChips(); renderList() }
            }
            chipRow.addView(chip)
        }
    }

    // ── 时间线（倒序，按日分组） ──

    private fun renderList() {
        // Filters first, then reverses, so the store's last entries appear at the top.
        val all = LaborGrabLogStore.logs(studentId = sid()).filter { matches(filter, it) }.reversed()
        listBox.removeAllViews()
        // With no matching entries, the empty hint shows and the list stays cleared.
        tvEmpty.visibility = if (all.isEmpty()) View.VISIBLE else View.GONE
        if (all.isEmpty()) return
        val dayFmt = SimpleDateFormat("MM-dd", Locale.getDefault())
        val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val todayKey = dayFmt.format(Date())
        // Starting empty means the first entry always gets a day header, since a formatted day is
        // never empty.
        var lastDay = ""
        all.forEach { e ->
            val day = dayFmt.format(Date(e.ts))
            // A header is added only when the day differs from the entry above. Entries from one
            // day stay together because the list is in time order.
            if (day != lastDay) {
                lastDay = day
                // Only today's header gets the extra prefix; other days show just the date.
                val label = if (day == todayKey) "今天 · $day" else day
                listBox.addView(textView(label, 10.5f, R.color.text_muted, bold = true).apply {
                    letterSpacing = 0.06f; setPadding(dp(2), dp(6), 0, dp(6))
                })
            }
            listBox.addView(entryView(e, timeFmt.format(Date(e.ts))))
        }
    }

    private fun entryView(e: LaborGrabLogEntry, time: String): View {
        val (tag, fg, bg) = styleOf(e.type)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(11).toFloat(); setColor(color(R.color.surface_card))
                setStroke(dp(1), color(R.color.border_default))
            }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(5) }
        }
        val mid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        mid.addView(TextView(this).apply {
            text = tag; textSize = 9f; typeface = android.graphics.Typeface.DEFAULT_BOLD
            letterSpacing = 0.06f
            setTextColor(color(fg))
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(4).toFloat(); setColor(color(bg))
            }
            setPadding(dp(6), dp(1), dp(6), dp(2))
        }, LinearLayout.LayoutParams(-2, -2))
        mid.addView(textView(e.message, 11.5f, R.color.text_secondary).apply {
            setLineSpacing(0f, 1.45f); setPadding(0, dp(3), 0, 0)
        })
        // Width 0 with weight 1 lets the tag and message column take all remaining width. The time
        // keeps its natural width at the right edge.
        row.addView(mid, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(textView(time, 9.5f, R.color.text_muted).apply {
            typeface = android.graphics.Typeface.MONOSPACE
        }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
        return row
    }

    /**
     * Several types share a tag but differ in color; for example, LOGIN_OK is green and LOGIN_FAIL
     * red, both tagged "登录". Any type not listed gets a neutral "记录" tag.
     */
    private fun styleOf(type: String): Triple<String, Int, Int> = when (type) {
        "MISSED" -> Triple("未触发", R.color.status_fail, R.color.status_fail_bg)
        "WINDOW_RETRY" -> Triple("重试", R.color.status_warn, R.color.status_warn_bg)
        "LOGIN_OK" -> Triple("登录", R.color.status_ok, R.color.status_ok_bg)
        "LOGIN_FAIL" -> Triple("登录", R.color.status_fail, R.color.status_fail_bg)
        "RUN_START" -> Triple("开始", R.color.status_info, R.color.status_info_bg)
        "MANUAL_RUN" -> Triple("手动", R.color.brand_primary, R.color.status_fail_bg)
        "BOOT_CLEAR", "EXPIRED_CLEAR" ->
            Triple("解除", R.color.text_muted, R.color.surface_bg)
        "BOOT_REARM", "RESTORE_REARM" ->
            Triple("恢复", R.color.text_muted, R.color.surface_bg)
        "ALARM_FIRED" -> Triple("触发", R.color.status_warn, R.color.status_warn_bg)
        "ARM_FAIL" -> Triple("布阵", R.color.status_fail, R.color.status_fail_bg)
        "RESTORE_FAIL" -> Triple("恢复", R.color.status_fail, R.color.status_fail_bg)
        "PREPARE_FAIL" -> Triple("预热", R.color.status_fail, R.color.status_fail_bg)
        "APPLY_FAIL" -> Triple("报名", R.color.status_fail, R.color.status_fail_bg)
        "RUN_CANCEL", "DISARM" ->
            Triple("取消", R.color.text_muted, R.color.surface_bg)
        "RUN_FAILED" -> Triple("失败", R.color.status_fail, R.color.status_fail_bg)
        "LOGIN_RELOGIN" -> Triple("重登", R.color.status_info, R.color.status_info_bg)
        "CATCHUP_RUN" -> Triple("补抢", R.color.brand_primary, R.color.status_fail_bg)
        "RUN_DONE" -> Triple("完成", R.color.status_ok, R.color.status_ok_bg)
        "ARM_OK" -> Triple("布阵", R.color.status_info, R.color.status_info_bg)
        "APPLY_OK" -> Triple("报名", R.color.status_ok, R.color.status_ok_bg)
        else -> Triple("记录", R.color.text_muted, R.color.surface_bg)
    }

    /**
     * Types outside both sets, such as RUN_START or ALARM_FIRED, appear only under ALL.
     */
    private fun matches(f: Filter, e: LaborGrabLogEntry): Boolean = when (f) {
        Filter.ALL -> true
        Filter.MISSED -> e.type == "MISSED"
        // The set is built again on each call, once per log entry in renderList.
        Filter.FAILED -> e.type in setOf(
            "ARM_FAIL", "RESTORE_FAIL",
            "LOGIN_FAIL", "PREPARE_FAIL",
            "APPLY_FAIL", "RUN_FAILED"
        )
        Filter.SUCCESS -> e.type in setOf(
            "ARM_OK", "LOGIN_OK",
            "APPLY_OK", "RUN_DONE"
        )
    }
}
