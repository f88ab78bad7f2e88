package com.peldalia.qiangke.ui.services

import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.EvalCourse
import com.peldalia.qiangke.data.repository.EvaluationRepository
import com.peldalia.qiangke.ui.AppToast

/**
 * 教学评价：列出本学期待评课程，一键逐门评教（自动填写问卷并提交）。
 * 待评数写入 svc_eval/pending，服务页的“N 待评”徽标读它。
 */
class EvaluationActivity : BaseSvcActivity() {

    override val pageTitle: String = "教学评价"

    private var running = false

    override fun loadData() {
        showLoading("加载评教课程…")
        EvaluationRepository.loadCourses(object : EvaluationRepository.SvcCallback<EvaluationRepository.EvalCourseList> {
            override fun onLoaded(data: EvaluationRepository.EvalCourseList) = runOnUiThread { render(data) }
            override fun onError(message: String) = runOnUiThread { showError(message) }
        })
    }

    private fun savePending(n: Int) {
        getSharedPreferences("svc_eval", MODE_PRIVATE).edit().putInt("pending", n).apply()
    }

    private fun render(list: EvaluationRepository.EvalCourseList) {
        layoutContent.removeAllViews()
        val pending = list.courses.filter { !it.evaluated }
        savePending(pending.size)
        if (list.closed) {
            addCard(textView("评教尚未开放或已关闭", 13f, R.color.text_muted))
            showContent()
            return
        }
        val statusViews = mutableMapOf<String, TextView>()
        val button = Button(this).apply {
            text = if (pending.isEmpty()) "已全部评教" else "一键评教 ${pending.size} 门"
            isEnabled = pending.isNotEmpty()
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
            setOnClickListener { evaluateAll(pending, statusViews, this) }
        }
        addCard(
            rowLabelValue("评教课程", "${list.courses.size} 门"),
            rowLabelValue("待评", "${pending.size} 门", if (pending.isEmpty()) R.color.status_ok else R.color.status_warn),
            button,
        )
        for (c in list.courses) {
            val status = textView(if (c.evaluated) "已评" else "待评", 12f,
                if (c.evaluated) R.color.status_ok else R.color.status_warn, bold = true)
            statusViews[c.key] = status
            val header = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(textView(c.courseName, 14f, R.color.text_primary, bold = true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(status)
            }
            addCard(header, textView("${c.teacherName} · ${c.questionnaireName}", 11f, R.color.text_muted))
        }
        showContent()
    }

    private fun evaluateAll(pending: List<EvalCourse>, statusViews: Map<String, TextView>, button: Button) {
        if (running) return
        running = true
        button.isEnabled = false
        Thread {
            var remaining = pending.size
            var ok = 0
            for (c in pending) {
                runOnUiThread { statusViews[c.key]?.text = "评教中…" }
                val result = try {
                    EvaluationRepository.submitSync(EvaluationRepository.prepareSync(c, remaining))
                } catch (e: Exception) {
                    EvaluationRepository.EvalSubmitResult(false, e.message ?: "评教失败")
                }
                if (result.success) { remaining--; ok++ }
                runOnUiThread {
                    statusViews[c.key]?.apply {
                        text = if (result.success) "已评" else result.message
                        setTextColor(color(if (result.success) R.color.status_ok else R.color.status_fail))
                    }
                }
            }
            savePending(remaining)
            runOnUiThread {
                running = false
                if (remaining == 0) AppToast.success(this, "评教完成", "共提交 $ok 门")
                else AppToast.error(this, "部分课程评教失败", "成功 $ok 门，剩余 $remaining 门")
                loadData()
            }
        }.start()
    }
}
