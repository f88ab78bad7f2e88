package com.peldalia.qiangke.ui.services

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.LaborActivity
import com.peldalia.qiangke.data.model.LaborPlanItem
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.LaborClubRepository
import com.peldalia.qiangke.data.repository.LaborDashboard
import com.peldalia.qiangke.data.repository.applyJoinAndAwait
import com.peldalia.qiangke.data.repository.credentialsOf
import com.peldalia.qiangke.ui.AppToast
import com.peldalia.qiangke.ui.grab.UnlockPrompt
import com.peldalia.qiangke.util.LaborGrabStore
import com.peldalia.qiangke.util.LoginPrefs
import kotlinx.coroutines.launch

/** 劳动俱乐部：进度、已加入俱乐部、我的活动、可报名活动（按可抢 / 已满 / 未开始 / 已截止分组），报名与加入定时抢。 */
class LaborClubActivity : BaseSvcActivity() {

    override val pageTitle = "劳动俱乐部"

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.inflateMenu(R.menu.menu_labor_scan)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_grab_plan) {
                UnlockPrompt.requireUnlocked(this) { startActivity(Intent(this, LaborGrabPlanActivity::class.java)) }
            }
            true
        }
    }

    override fun loadData() {
        showLoading("正在加载劳动俱乐部…")
        // 未勾选「记住密码」时沿用本次登录交给的凭据
        LoginPrefs.load(this).takeIf { it.casPassword.isNotBlank() }
            ?.let { LaborClubRepository.setCredentialsProvider(it.credentialsOf()) }
        LaborClubRepository.loadDashboard(object : LaborClubRepository.SvcCallback<LaborDashboard> {
            override fun onLoaded(data: LaborDashboard) = runOnUiThread { if (!isDestroyed) render(data) }
            override fun onError(message: String) = runOnUiThread { if (!isDestroyed) showError(message) }
        })
    }

    private fun render(d: LaborDashboard) {
        layoutContent.removeAllViews()
        val p = d.progress
        addCard(
            textView("活动课进度", 12f, R.color.text_muted),
            textView("${p.progressPercent}%", 24f, if (p.isCompleted) R.color.status_ok else R.color.brand_primary, bold = true),
            textView("积分 ${p.score} · 已完成活动课 ${p.finishCount} 次" + if (p.isCompleted) " · 已达标" else "", 12f, R.color.text_secondary),
        )

        sectionTitle("已加入的俱乐部")
        if (d.joinedClubs.isEmpty()) addCard(textView("还没有加入俱乐部", 13f, R.color.text_muted))
        d.joinedClubs.forEach { c ->
            addCard(
                textView(c.name, 14f, R.color.text_primary, bold = true),
                textView(listOf(c.category, c.teacher.takeIf { it.isNotBlank() }?.let { "指导老师 $it" } ?: "")
                    .filter { it.isNotBlank() }.joinToString(" · "), 12f, R.color.text_secondary),
            )
        }

        sectionTitle("我的活动")
        if (d.myActivities.isEmpty()) addCard(textView("还没有报名的活动", 13f, R.color.text_muted))
        d.myActivities.forEach { activityCard(it, it.status.ifBlank { "已报名" }, R.color.status_ok) }

        val g = LaborClubRepository.categorizeAvailable(d.availableActivities, d.myActivities.map { it.id }.toSet())
        sectionTitle("可报名活动")
        if (g.grabbable.isEmpty() && g.full.isEmpty() && g.notStarted.isEmpty() && g.expired.isEmpty()) {
            addCard(textView("暂时没有可报名的活动", 13f, R.color.text_muted))
        }
        g.grabbable.forEach { activityCard(it, "可报名", R.color.status_ok, join = true, plan = true) }
        g.notStarted.forEach { activityCard(it, "未开始", R.color.status_info, plan = true) }
        g.full.forEach { activityCard(it, "已满员", R.color.status_warn) }
        g.expired.forEach { activityCard(it, "已截止", R.color.text_muted) }
        showContent()
    }

    private fun sectionTitle(text: String) {
        layoutContent.addView(textView(text, 13f, R.color.text_secondary, bold = true).apply {
            setPadding(dp(2), dp(12), 0, dp(2))
        })
    }

    private fun activityCard(a: LaborActivity, tag: String, tagColor: Int, join: Boolean = false, plan: Boolean = false) {
        val card = addCard(
            textView("$tag · ${a.title}", 14f, R.color.text_primary, bold = true),
            textView(listOf(a.clubName, a.activityTime, a.location).filter { it.isNotBlank() }.joinToString(" · "),
                12f, R.color.text_secondary),
        )
        card.addView(textView("报名 ${a.signUpStartAt} ~ ${a.signUpEndAt} · 名额 ${a.currentCount}/${a.totalCount}", 11f, tagColor))
        if (!join && !plan) return
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(6), 0, 0) }
        if (join) row.addView(MaterialButton(this).apply {
            text = "报名"
            setOnClickListener { joinActivity(a, this) }
        })
        if (plan) row.addView(MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = "加入定时抢"
            setOnClickListener { addToPlan(a) }
        }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
        card.addView(row)
    }

    private fun planItemOf(a: LaborActivity) =
        LaborPlanItem(a.id, a.title, a.clubName, a.startAt, a.signUpStartAt, a.signUpEndAt)

    private fun joinActivity(a: LaborActivity, btn: View) {
        btn.isEnabled = false
        lifecycleScope.launch {
            val r = applyJoinAndAwait(planItemOf(a))
            if (r.success) {
                AppToast.success(this@LaborClubActivity, "报名成功", r.message)
                loadData()
            } else {
                btn.isEnabled = true
                AppToast.error(this@LaborClubActivity, "报名未成功", r.message)
            }
        }
    }

    private fun addToPlan(a: LaborActivity) {
        val sid = CourseRepository.currentStudentId
        if (LaborGrabStore.appendItem(this, sid, planItemOf(a))) {
            AppToast.success(this, "已加入定时抢", "在右上角「定时抢」里设置开抢时间并布阵")
        } else {
            AppToast.info(this, "已在定时抢计划中")
        }
    }
}
