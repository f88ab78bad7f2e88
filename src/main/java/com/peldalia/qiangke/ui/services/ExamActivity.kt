/*
 * Loads the exam schedule from ServiceRepository and shows it as a count line followed by one card
 * per exam. Both callbacks switch to the UI thread before they touch views. A blank date, time or
 * location is shown as "待定", while the course name and exam type are shown exactly as received.
 */
package com.peldalia.qiangke.ui.services

import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.ExamInfo
import com.peldalia.qiangke.data.repository.ServiceRepository

/**
 * 考试安排：逐场展示科目、类型、日期、时间与地点，缺失项显示“待定”。
 */
class ExamActivity : BaseSvcActivity() {

    override val pageTitle: String = "考试安排"

    override fun loadData() {
        showLoading("加载考试安排…")
        ServiceRepository.loadExams(object : ServiceRepository.SvcCallback<List<ExamInfo>> {
            override fun onLoaded(data: List<ExamInfo>) = runOnUiThread { render(data) }
            override fun onError(message: String) = runOnUiThread { showError(message) }
        })
    }

    private fun render(exams: List<ExamInfo>) {
        layoutContent.removeAllViews()
        // An empty list produces a single notice card and returns early, so no count header is
        // added.
        if (exams.isEmpty()) {
            addCard(textView("近期没有考试安排", 13f, R.color.text_muted))
            showContent()
            return
        }
        // The count header goes straight into layoutContent rather than into a card, with small
        // margins above and below.
        layoutContent.addView(
            textView("共 ${exams.size} 场考试", 12f, R.color.text_muted).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(4); bottomMargin = dp(2) }
            }
        )
        for (e in exams) {
            addExamCard(e)
        }
        showContent()
    }

    private fun addExamCard(e: ExamInfo) {
        // A zero width with weight 1 makes the course name fill the row, which pushes the
        // exam-type chip to the right end.
        val nameView = textView(e.courseName, 14f, R.color.text_primary, bold = true).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
        }
        val examTypeView = textView(e.examType, 10f, R.color.status_info).apply {
            background = ContextCompat.getDrawable(this@ExamActivity, R.drawable.bg_chip_neutral)
            setPadding(dp(7), dp(2), dp(7), dp(2))
        }
        val headerRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(nameView)
            addView(examTypeView)
        }
        addCard(
            headerRow,
            rowLabelValue("日期", e.examDate.ifBlank { "待定" }),
            rowLabelValue("时间", e.examTime.ifBlank { "待定" }),
            rowLabelValue("地点", e.examLocation.ifBlank { "待定" }),
        )
    }
}
