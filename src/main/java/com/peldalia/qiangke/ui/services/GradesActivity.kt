package com.peldalia.qiangke.ui.services

import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.ScoreRecord
import com.peldalia.qiangke.data.model.TermItem
import com.peldalia.qiangke.data.model.TermScoreResponse
import com.peldalia.qiangke.data.repository.ServiceRepository

/**
 * 成绩查询：按学期列出成绩，顶部显示该学期 GPA 与加权均分。
 */
class GradesActivity : BaseSvcActivity() {

    override val pageTitle: String = "成绩查询"

    private var terms: List<TermItem> = emptyList()
    private var term: TermItem? = null

    override fun loadData() {
        showLoading("加载学期列表…")
        ServiceRepository.loadTerms(object : ServiceRepository.SvcCallback<List<TermItem>> {
            override fun onLoaded(data: List<TermItem>) = runOnUiThread {
                if (data.isEmpty()) { showError("没有可查询的学期"); return@runOnUiThread }
                terms = data
                loadScores(term ?: data.firstOrNull { it.isCurrent } ?: data.first())
            }
            override fun onError(message: String) = runOnUiThread { showError(message) }
        })
    }

    private fun loadScores(t: TermItem) {
        term = t
        showLoading("查询 ${t.termName} 成绩…")
        ServiceRepository.loadTermScores(t.termCode, object : ServiceRepository.SvcCallback<TermScoreResponse> {
            override fun onLoaded(data: TermScoreResponse) = runOnUiThread { render(t, data) }
            override fun onError(message: String) = runOnUiThread { showError(message) }
        })
    }

    private fun render(t: TermItem, resp: TermScoreResponse) {
        layoutContent.removeAllViews()
        addCard(
            rowLabelValue("学期", t.termName, R.color.brand_primary).apply {
                setOnClickListener { pickTerm() }
            },
            rowLabelValue("GPA", "%.2f".format(resp.gpa)),
            rowLabelValue("加权均分", "%.1f".format(resp.averageScore)),
            rowLabelValue("课程数", "${resp.records.size} 门"),
        )
        if (resp.records.isEmpty()) {
            addCard(textView("该学期暂无成绩", 13f, R.color.text_muted))
        } else {
            for (r in resp.records) addScoreCard(r)
        }
        showContent()
    }

    private fun addScoreCard(r: ScoreRecord) {
        val scoreText = r.makeupScore?.let { "${r.score}（补考 $it）" } ?: r.score.ifBlank { "未录入" }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                textView(r.courseName, 14f, R.color.text_primary, bold = true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(textView(scoreText, 14f, if (r.passed) R.color.status_ok else R.color.status_fail, bold = true))
        }
        val meta = listOfNotNull("${r.credits} 学分", r.courseType, r.examType).joinToString(" · ")
        addCard(header, textView(meta, 11f, R.color.text_muted))
    }

    private fun pickTerm() {
        AlertDialog.Builder(this)
            .setTitle("选择学期")
            .setItems(terms.map { it.termName }.toTypedArray()) { _, which -> loadScores(terms[which]) }
            .setNegativeButton("取消", null)
            .show()
    }
}
