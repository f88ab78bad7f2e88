/*
 * Computes one academic year's comprehensive assessment for the current student. Loading first
 * fetches the term list and groups terms into years. It then requests scores for every term of the
 * chosen year in parallel before rendering the five totals and the editable inputs. The 智育 base
 * comes from those scores, while the other parts come only from typed numbers. Inputs are stored
 * per student id and year through ZongceStore, and each save re-renders from the stored values.
 */
package com.peldalia.qiangke.ui.services

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.ScoreRecord
import com.peldalia.qiangke.data.model.TermItem
import com.peldalia.qiangke.data.model.TermScoreResponse
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.ServiceRepository
import com.peldalia.qiangke.ui.AppToast
import com.peldalia.qiangke.util.ZongceStore

/**
 * 综测计算：德 / 智 / 体 / 美 / 劳 各部分得分。智育取该学年各科成绩的均分（可按学分加权、
 * 可排除科目）加减附加分；输入按 (学号, 学年) 保存。
 */
class ZongceActivity : BaseSvcActivity() {

    override val pageTitle: String = "综测计算"

    private var years: List<String> = emptyList()
    private var terms: List<TermItem> = emptyList()
    /**
     * The selected year is kept across reloads, so loadData returns to it instead of the default.
     */
    private var year: String? = null
    private var records: List<ScoreRecord> = emptyList()

    /**
     * The year key is the first two dash-separated parts of the term code, e.g. "2023-2024-1"
     * becomes "2023-2024".
     */
    private fun yearOf(t: TermItem) = t.termCode.split("-").take(2).joinToString("-")

    private fun sid() = CourseRepository.currentStudentId

    override fun loadData() {
        showLoading("加载学年列表…")
        ServiceRepository.loadTerms(object : ServiceRepository.SvcCallback<List<TermItem>> {
            override fun onLoaded(data: List<TermItem>) = runOnUiThread {
                if (data.isEmpty()) { showError("没有可查询的学期"); return@runOnUiThread }
                terms = data
                years = data.map { yearOf(it) }.distinct()
                // Prefers the year already chosen, then the year of the term flagged current, then
                // the first term's year.
                loadYear(year ?: yearOf(data.firstOrNull { it.isCurrent } ?: data.first()))
            }
            override fun onError(message: String) = runOnUiThread { showError(message) }
        })
    }

    private fun loadYear(y: String) {
        year = y
        showLoading("查询 $y 学年成绩…")
        val yearTerms = terms.filter { yearOf(it) == y }
        val all = mutableListOf<ScoreRecord>()
        // Counts outstanding term requests. Every callback runs on the UI thread, so this counter
        // and the lists are only touched there.
        var left = yearTerms.size
        var failed: String? = null
        for (t in yearTerms) {
            ServiceRepository.loadTermScores(t.termCode, object : ServiceRepository.SvcCallback<TermScoreResponse> {
                override fun onLoaded(data: TermScoreResponse) = runOnUiThread { all += data.records; done() }
                override fun onError(message: String) = runOnUiThread { failed = message; done() }
                private fun done() {
                    // Renders only after the last reply, and only if the user has not switched
                    // years meanwhile. Any failed term turns the whole result into an error.
                    if (--left > 0 || year != y) return
                    if (failed != null) { showError(failed!!); return }
                    records = all
                    render()
                }
            })
        }
    }

    /**
     * Null, blank or non-numeric text counts as 0.0.
     */
    private fun num(s: String?): Double = s?.trim()?.toDoubleOrNull() ?: 0.0

    /**
     * A makeup score, when present, replaces the original. Non-numeric scores yield null, which
     * leaves that course out of the average.
     */
    private fun scoreOf(r: ScoreRecord): Double? = (r.makeupScore ?: r.score).toDoubleOrNull()

    /** 智育基础分：未排除科目的均分，weighted 时按学分加权。 */
    private fun zhiBase(input: ZongceStore.Input): Double {
        val used = records.filter { it.courseName !in input.excludedCourses && scoreOf(it) != null }
        if (input.weighted) {
            val credits = used.sumOf { num(it.credits).coerceAtLeast(0.0) }
            // Negative credits count as zero. Example: 80 with 2 credits and 90 with 3 give (160 +
            // 270) / 5 = 86.0. When all credits are zero the base is 0.0.
            return if (credits == 0.0) 0.0 else used.sumOf { num(it.credits).coerceAtLeast(0.0) * scoreOf(it)!! } / credits
        }
        return if (used.isEmpty()) 0.0 else used.sumOf { scoreOf(it)!! } / used.size
    }

    private fun render() {
        val y = year ?: return
        // Totals come from the saved input, not from the fields on screen, so edits show only
        // after 保存并计算.
        val input = ZongceStore.load(this, sid(), y) ?: ZongceStore.Input()
        layoutContent.removeAllViews()

        addCard(
            rowLabelValue("学年", y, R.color.brand_primary).apply { setOnClickListener { pickYear() } },
            rowLabelValue("德育", "%.2f".format(num(input.deBase) + num(input.deBonus) - num(input.deDeduct))),
            rowLabelValue("智育", "%.2f".format(zhiBase(input) + num(input.zhiBonus) - num(input.zhiDeduct))),
            rowLabelValue("体育", "%.2f".format(num(input.tiBase) + num(input.tiBonus))),
            rowLabelValue("美育", "%.2f".format(num(input.meiBase) + num(input.meiBonus))),
            rowLabelValue("劳育", "%.2f".format(num(input.laoBase) + num(input.laoBonus))),
        )

        val deBase = field("德育基础分", input.deBase)
        val deBonus = field("德育加分", input.deBonus)
        val deDeduct = field("德育扣分", input.deDeduct)
        val zhiBonus = field("智育加分", input.zhiBonus)
        val zhiDeduct = field("智育扣分", input.zhiDeduct ?: "")
        val weighted = CheckBox(this).apply { text = "按学分加权"; isChecked = input.weighted }
        // There is one checkbox per distinct course name. Exclusion is stored by name, so courses
        // sharing a name are counted or excluded together.
        val courseBoxes = records.map { it.courseName }.distinct().map { name ->
            CheckBox(this).apply { text = name; isChecked = name !in input.excludedCourses }
        }
        val tiBase = field("体育基础分", input.tiBase)
        val tiBonus = field("体育加分", input.tiBonus)
        val meiBase = field("美育基础分", input.meiBase)
        val meiBonus = field("美育加分", input.meiBonus)
        val laoBase = field("劳育基础分", input.laoBase)
        val laoBonus = field("劳育加分", input.laoBonus)

        addCard(textView("德育", 14f, R.color.text_primary, bold = true), *labeled(deBase, deBonus, deDeduct))
        addCard(
            textView("智育（勾选计入的科目）", 14f, R.color.text_primary, bold = true),
            *labeled(zhiBonus, zhiDeduct), weighted, *courseBoxes.toTypedArray<View>()
        )
        addCard(textView("体育 · 美育 · 劳育", 14f, R.color.text_primary, bold = true),
            *labeled(tiBase, tiBonus, meiBase, meiBonus, laoBase, laoBonus))
        addCard(Button(this).apply {
            text = "保存并计算"
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setOnClickListener {
                ZongceStore.save(this@ZongceActivity, sid(), y, ZongceStore.Input(
                    deBase = deBase.text.toString(), deBonus = deBonus.text.toString(),
                    deDeduct = deDeduct.text.toString(), zhiBonus = zhiBonus.text.toString(),
                    zhiDeduct = zhiDeduct.text.toString(), weighted = weighted.isChecked,
                    excludedCourses = courseBoxes.filter { !it.isChecked }.map { it.text.toString() }.toSet(),
                    tiBase = tiBase.text.toString(), meiBase = meiBase.text.toString(),
                    laoBase = laoBase.text.toString(), tiBonus = tiBonus.text.toString(),
                    meiBonus = meiBonus.text.toString(), laoBonus = laoBonus.text.toString(),
                ))
                AppToast.success(this@ZongceActivity, "已保存 $y 学年综测输入")
                render()
            }
        })
        showContent()
    }

    private fun field(hintText: String, value: String): EditText = EditText(this).apply {
        hint = hintText
        setText(value)
        textSize = 14f
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }

    /** Each field under its own small label, so filled-in fields still say what they are. */
    private fun labeled(vararg fields: EditText): Array<View> =
        fields.flatMap { listOf(textView(it.hint.toString(), 11f, R.color.text_muted), it) }.toTypedArray()

    private fun pickYear() {
        AlertDialog.Builder(this)
            .setTitle("选择学年")
            .setItems(years.map { "$it 学年" }.toTypedArray()) { _, which -> loadYear(years[which]) }
            .setNegativeButton("取消", null)
            .show()
    }
}
