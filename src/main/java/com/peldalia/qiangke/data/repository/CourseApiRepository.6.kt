package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.PlanCourse
import com.peldalia.qiangke.data.model.Priority
import com.peldalia.qiangke.util.CourseCategoryNormalizer
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

class CourseApiRepository {
    companion object {
        const val TAG = "QiangKe-JWC"
    }

    // ========== 培养方案课程明细解析 ==========

    private fun parsePlanCourses(doc: Document): List<PlanCourse> {
        return try {
            // 以课程代码（无代码时用课程名）为键去重，保持表格顺序
            val map = LinkedHashMap<String, PlanCourse>()
            for (table in doc.select("table")) {
                val headerRow = table.select("tr").firstOrNull()
                val headers = headerRow?.select("th, td")
                if (headers == null || headers.isEmpty()) continue
                val headerTexts = headers.map { it.text().trim() }

                // 按表头文字定位各列，找不到的列下标为 -1
                val nameIdx = headerTexts.indexOfFirst { it.contains("课程名称") || it == "课程名" }
                if (nameIdx < 0) continue
                val codeIdx = headerTexts.indexOfFirst { it.contains("课程代码") || it.contains("课程编号") }
                val creditIdx = headerTexts.indexOfFirst { it == "学分" || it.contains("学分数") }
                val categoryIdx = headerTexts.indexOfFirst {
                    it.contains("课程性质") || it.contains("课程类别") ||
                        it.contains("课组") || it.contains("修读性质")
                }
                val statusIdx = headerTexts.indexOfFirst {
                    it.contains("修读状态") || it.contains("是否通过") || it.contains("考核性质")
                }
                val scoreIdx = headerTexts.indexOfFirst { it.contains("成绩") }

                for (row in table.select("tr").drop(1)) {
                    val cells = row.select("td")
                    // Rows shorter than the name column are skipped. Other missing columns fall
                    // back to "" or 0.
                    if (cells.size <= nameIdx) continue
                    val name = cells[nameIdx].text().trim()
                    // Header rows repeated inside the table body are skipped.
                    if (name.isEmpty() || name.contains("课程名称")) continue

                    val code = codeIdx.takeIf { it >= 0 && it < cells.size }
                        ?.let { cells[it].text().trim() } ?: ""
                    val credit = creditIdx.takeIf { it >= 0 && it < cells.size }
                        ?.let { cells[it].text().toFloatOrNull() } ?: 0.0f
                    val category = CourseCategoryNormalizer.normalize(
                        categoryIdx.takeIf { it >= 0 && it < cells.size }
                            ?.let { cells[it].text().trim() } ?: ""
                    )
                    val score = scoreIdx.takeIf { it >= 0 && it < cells.size }
                        ?.let { cells[it].text().trim() } ?: ""
                    val status = statusIdx.takeIf { it >= 0 && it < cells.size }
                        ?.let { cells[it].text().trim() } ?: ""

                    // 优先看修读状态列，没有时再看成绩列
                    val passed = if (status.isNotEmpty()) {
                        status.contains("通过") || status.contains("及格") || status.contains("已修") ||
                            status.contains("合格") || status.contains("优秀") || status.contains("良好") ||
                            status.contains("中等")
                    } else if (score.isNotEmpty()) {
                        // A number of 60 or more counts as passed. Grade words count too, matched
                        // as substrings, so "中" also matches "中等".
                        val value = score.toFloatOrNull()
                        (value != null && value >= 60.0f) || score.contains("及格") ||
                            score.contains("通过") || score.contains("合格") || score.contains("优") ||
                            score.contains("良") || score.contains("中")
                    } else {
                        false
                    }

                    val key = code.ifEmpty { name }
                    val existing = map[key]
                    // Failed needs "不及格" in the status or a numeric score below 60. A blank or
                    // unrecognised result leaves the course neither passed nor failed.
                    val failed = if (!passed) {
                        if (status.contains("不及格")) {
                            true
                        } else {
                            val value = score.toFloatOrNull()
                            value != null && value < 60.0f
                        }
                    } else {
                        false
                    }

                    // 已有记录时只在未通过时补记挂科；新通过的记录覆盖未通过的记录
                    if (existing != null && (!passed || existing.passed)) {
                        if (failed && !existing.failed) {
                            map[key] = existing.copy(failed = true)
                        }
                    } else {
                        map[key] = PlanCourse(name, code, credit, category, passed, failed, score)
                    }
                }
            }
            if (map.isNotEmpty()) {
                Log.d(TAG, "培养方案课程明细解析到 ${map.size} 条（已修 ${map.values.count { it.passed }}）")
            }
            map.values.toList()
        } catch (e: Exception) {
            Log.e(TAG, "解析培养方案课程明细异常: ${e.message}")
            emptyList()
        }
    }

    // ========== 课程列表解析 ==========

    fun parseCourseList(html: String): List<Course> {
        val list = mutableListOf<Course>()
        try {
            for (row in Jsoup.parse(html).select("table tr")) {
                val cells = row.select("td")
                // List rows need all 8 columns, up to and including the capacity column.
                if (cells.size >= 8) {
                    val course = parseTableRow(cells)
                    if (course != null) {
                        list.add(course)
                    }
                }
            }
            // JSON bodies are only logged, and the result stays empty.
            if (list.isEmpty() && (html.trimStart().startsWith("{") || html.trimStart().startsWith("["))) {
                Log.d(TAG, "JSON 响应，前500: ${html.take(500)}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析异常: ${e.message}")
        }
        return list
    }

    /** 逐个表格解析，遇到第一个解析出课程的表格即停止 */
    fun parseMainPageCourses(html: String): List<Course> {
        val list = mutableListOf<Course>()
        try {
            for (table in Jsoup.parse(html).select("table")) {
                for (row in table.select("tr")) {
                    val cells = row.select("td, th")
                    // Rows here need only 6 cells, so the place and capacity columns may be absent
                    // and fall back to "" and 50/0.
                    if (cells.size >= 6) {
                        val course = parseTableRow(cells)
                        if (course != null) {
                            list.add(course)
                        }
                    }
                }
                // Later tables are ignored once one table yields any course.
                if (list.isNotEmpty()) break
            }
        } catch (e: Exception) {
            Log.e(TAG, "主页解析异常: ${e.message}")
        }
        return list
    }

    /** 解析一行课程数据，表头行或缺少代码/名称的行返回 null */
    private fun parseTableRow(cells: List<Element>): Course? {
        return try {
            val texts = cells.map { it.text().trim() }
            // A row is treated as a header if any cell contains one of these words.
            if (texts.any { it.contains("课程名称") || it.contains("序号") }) return null

            val code = texts.getOrElse(1) { "" }
            val name = texts.getOrElse(2) { "" }
            if (name.isEmpty() || code.isEmpty()) return null

            // A missing column gives "0", so credit 0.0. Text that is present but not numeric
            // gives 1.0.
            val credit = texts.getOrElse(3) { "0" }.toFloatOrNull() ?: 1.0f
            val teacher = texts.getOrElse(4) { "未知" }
            val timeText = texts.getOrElse(5) { "" }
            val placeText = texts.getOrElse(6) { "" }
            val (capacity, enrolled) = parseCapacity(texts.getOrElse(7) { "" })

            // The id joins code and name, so one code with two different names gives two courses.
            Course(
                "jwc_${code}_$name", name, teacher, credit,
                CourseCategoryNormalizer.normalize(guessCategory(name, code)), Priority.NORMAL,
                "龙湖校区", code, capacity, enrolled, 0.0f, 0, timeText, placeText, "", false
            )
        } catch (e: Exception) {
            null
        }
    }

    /** 解析 "容量/已选" 格式，容量缺省 50，已选缺省 0 */
    private fun parseCapacity(text: String): Pair<Int, Int> {
        val parts = text.split("/")
        val capacity = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: 50
        val enrolled = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
        return Pair(capacity, enrolled)
    }
}
