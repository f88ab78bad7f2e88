/*
 * Shows the training plan page. The header card comes from an asynchronous ServiceRepository load,
 * while the course list is read from MainViewModel's student info at render time. Both callbacks
 * switch to the UI thread before touching views, and render clears the content before rebuilding
 * it.
 */
package com.peldalia.qiangke.ui.services

import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.PlanCourse
import com.peldalia.qiangke.data.model.TrainingPlanInfo
import com.peldalia.qiangke.data.repository.ServiceRepository
import com.peldalia.qiangke.ui.MainViewModel

/**
 * 培养方案：方案名称、专业与年级，以及方案内课程的及格 / 待修情况。
 */
class PlanActivity : BaseSvcActivity() {

    override val pageTitle: String = "培养方案"

    override fun loadData() {
        showLoading("加载培养方案…")
        ServiceRepository.loadTrainingPlan(object : ServiceRepository.SvcCallback<TrainingPlanInfo> {
            override fun onLoaded(data: TrainingPlanInfo) = runOnUiThread { render(data) }
            override fun onError(message: String) = runOnUiThread { showError(message) }
        })
    }

    private fun render(plan: TrainingPlanInfo) {
        layoutContent.removeAllViews()
        addCard(
            textView(plan.planName, 15f, R.color.text_primary, bold = true),
            rowLabelValue("专业", plan.majorName.ifBlank { "未提供" }),
            rowLabelValue("年级", plan.grade.ifBlank { "未提供" }),
        )
        // Courses come from the view model, not from the loaded plan. If there are none, a notice
        // card replaces the two sections.
        val courses = ViewModelProvider(this)[MainViewModel::class.java].studentInfo.value.planCourses
        if (courses.isEmpty()) {
            addCard(textView("尚未获取培养方案课程数据", 13f, R.color.text_muted))
        } else {
            val pending = courses.filter { !it.passed }
            val passed = courses.filter { it.passed }
            addSection("待修 ${pending.size} 门", pending)
            addSection("及格 ${passed.size} 门", passed)
        }
        showContent()
    }

    private fun addSection(title: String, list: List<PlanCourse>) {
        if (list.isEmpty()) return
        val rows = mutableListOf<View>(textView(title, 14f, R.color.text_primary, bold = true))
        for (c in list) {
            // Example: 3 credits with score "85" give "3.0 学分 · 85"; a blank score leaves only the
            // credit part. Failed courses are drawn in the fail color.
            val value = listOf("%.1f 学分".format(c.credits), c.score).filter { it.isNotBlank() }.joinToString(" · ")
            rows.add(rowLabelValue(c.name, value, if (c.failed) R.color.status_fail else null))
        }
        addCard(*rows.toTypedArray())
    }
}
