/*
 * Pulls a student's name, major, grade and college out of an HTML info page into a StudentInfo.
 * parseStudentInfo tries each field through CSS id selectors, then parseLabeledValue, then regexes
 * on the page text, and keeps the first non-empty answer. parseLabeledValue scans table rows for a
 * cell that reads as the wanted label and returns the first usable cell to its right. Rows are
 * scored so that those near the name and number fields win, and extractFromText is the last resort
 * over plain text.
 */
package com.peldalia.qiangke.util

import com.peldalia.qiangke.data.model.StudentInfo
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

object InfoPageParser {
    /**
     * A cell matching one of these counts as a label and never as a value, and three of them in
     * one row mark a header row.
     */
    private val KNOWN_LABELS = setOf(
        "姓名", "学号", "性别", "民族", "出生日期", "政治面貌", "身份证号", "院系", "学院", "专业",
        "班级", "年级", "校区", "学制", "培养层次", "学籍状态", "入学日期", "籍贯", "考生号"
    )

    /**
     * Runs three passes in order: tables mentioning 姓名 or 学号 with no score floor, then every row
     * in the page needing score 2, then a regex over the body text. Returns "" when all three
     * fail.
     */
    fun parseLabeledValue(doc: Document, label: String): String {
        for (table in doc.select("table")) {
            val t = table.text()
            if (!t.contains("姓名") && !t.contains("学号")) continue
            val v = findValueInRows(table.select("tr"), label, minScore = 0)
            if (v.isNotEmpty()) return v
        }
        val allRows = doc.select("tr")
        val v = findValueInRows(allRows, label, minScore = 2)
        if (v.isNotEmpty()) return v
        return extractFromText(doc.body()?.text().orEmpty(), label)
    }

    private fun findValueInRows(rows: List<org.jsoup.nodes.Element>, label: String, minScore: Int): String {
        var best = ""
        var bestScore = -1
        for (tr in rows) {
            val cells = tr.select("th, td")
            if (cells.isEmpty()) continue
            val labelIdx = cells.indexOfFirst { isLabelCell(it.text(), label) }
            if (labelIdx < 0) continue
            if (isLabelHeaderRow(cells)) continue
            val rowText = tr.text()
            if (looksLikeCourseRow(rowText)) continue
            val exact = normalize(cells[labelIdx].text()) == label
            // An exact label cell scores 2. A row that also holds 学号 or 姓名 adds 3; otherwise one
            // holding 专业, 班级 or 院系 adds 1. For example, "专业：" in a row with 学号 scores 5, while
            // "所学专业" beside 班级 scores 1 and is dropped in the all-rows pass.
            var score = if (exact) 2 else 0
            when {
                rowText.contains("学号") || rowText.contains("姓名") -> score += 3
                rowText.contains("专业") || rowText.contains("班级") || rowText.contains("院系") -> score += 1
            }
            if (score < minScore) continue
            val v = valueAfter(cells, labelIdx)
            if (v.isEmpty()) continue
            if (score > bestScore) {
                best = v
                bestScore = score
                // A score of 3 or more ends the search at once, and ties keep the earlier row.
                if (bestScore >= 3) return best
            }
        }
        return best
    }

    private fun isLabelHeaderRow(cells: List<org.jsoup.nodes.Element>): Boolean {
        var n = 0
        for (c in cells) {
            val t = c.text().trim()
            if (t.isBlank()) continue
            if (KNOWN_LABELS.any { isLabelCell(c.text(), it) }) n++
            if (n >= 3) return true
        }
        return false
    }

    private fun looksLikeCourseRow(rowText: String): Boolean =
        rowText.contains("课程号") || rowText.contains("课序号") ||
            rowText.contains("课程名") || rowText.contains("上课时间")

    /**
     * Accepts the label with at most a short prefix. "学生姓名：" normalizes to "学生姓名", and its prefix
     * "学生" passes. A prefix containing a digit, a colon or more than 4 characters fails, so
     * "2023级姓名" is rejected.
     */
    private fun isLabelCell(rawText: String, label: String): Boolean {
        val text = normalize(rawText)
        if (text.isEmpty()) return false
        if (text == label) return text.isNotEmpty()
        if (!text.endsWith(label)) return false
        val prefix = text.removeSuffix(label)
        if (prefix.any { it.isDigit() }) return false
        if (prefix.length > 4) return false
        if (prefix.contains("：") || prefix.contains(":")) return false
        return true
    }

    private fun valueAfter(cells: List<org.jsoup.nodes.Element>, labelIdx: Int): String {
        for (i in (labelIdx + 1) until cells.size) {
            val raw = cells[i].text()
            val v = cleanValue(raw)
            if (v.isEmpty()) continue
            // Skips label cells, so a blank value cell does not let the next label be returned as
            // the value.
            if (normalize(raw) in KNOWN_LABELS) continue
            return v
        }
        return ""
    }

    private fun normalize(t: String): String =
        t.trim().trimEnd(*charArrayOf('：', ':')).replace(Regex("\\s+"), "")

    /**
     * Collapses whitespace and non-breaking spaces and strips colons, commas and semicolons from
     * the ends. Results over 40 characters or with no letter or digit are rejected, while " ：计算机，
     * " becomes "计算机".
     */
    private fun cleanValue(rawText: String): String {
        var v = rawText
        v = v.replace(Regex("[\\s\\u00a0]+"), " ").trim()
        v = v.trimStart(*charArrayOf('：', ':')).trim()
        if (v.isEmpty()) return ""
        v = v.trim(*charArrayOf('：', ':', '，', ',', '；', ';'))
        if (v.isEmpty()) return ""
        if (v.length > 40) return ""
        if (!v.any { it.isLetterOrDigit() }) return ""
        return v
    }

    fun extractFromText(text: String, label: String): String {
        // The first pattern needs a colon after the label and the second only whitespace; in both,
        // the value runs to the next whitespace or colon.
        val patterns = listOf(
            Regex(Regex.escape(label) + "\\s*[：:]\\s*([^\\s：:]+)"),
            Regex(Regex.escape(label) + "\\s+([^\\s：:]+)")
        )
        for (pat in patterns) {
            val m = pat.find(text) ?: continue
            val v = cleanValue(m.groupValues[1])
            if (v.isNotEmpty() && v != label) return v
        }
        return ""
    }

    fun parseStudentInfo(html: String, studentId: String): StudentInfo {
        return try {
            val doc = Jsoup.parse(html)
            val pageText = doc.body()?.text().orEmpty().take(3000)
            var name = doc.select("#xm, .studentName, [id*=xm], span[name=xm]").text()
            if (name.isEmpty()) name = parseLabeledValue(doc, "姓名")
            if (name.isEmpty()) {
                name = Regex("姓名\\s*[：:]\\s*(\\S+)").find(pageText)?.groupValues?.get(1)?.trim().orEmpty()
            }

            // Text such as "2023级软件工程本科培养方案" supplies grade "2023" and major "软件工程" when no
            // labeled value is found.
            val planTitle = Regex("""(\d{4})级(.+?)本科培养方案""").find(pageText)
            var major = doc.select("#zy, .major, [id*=zy], span[name=zy]").text()
            if (major.isEmpty()) major = parseLabeledValue(doc, "专业")
            if (major.isEmpty()) {
                major = planTitle?.groupValues?.get(2)?.trim().orEmpty()
            }

            var grade = parseLabeledValue(doc, "年级")
            if (grade.isEmpty()) grade = planTitle?.groupValues?.get(1).orEmpty()

            var classInfo = parseLabeledValue(doc, "班级")
            if (classInfo.isEmpty()) {
                classInfo = Regex("班级\\s*[：:]\\s*(\\S+)").find(pageText)?.groupValues?.get(1)?.trim().orEmpty()
            }

            var dept = parseLabeledValue(doc, "院系")
            if (dept.isEmpty()) dept = parseLabeledValue(doc, "学院")
            if (dept.isEmpty()) dept = parseLabeledValue(doc, "所在院系")
            if (dept == major) dept = ""
            classInfo = classInfo.removeSuffix("班")

            StudentInfo(
                name = name,
                studentId = studentId,
                major = major,
                grade = grade,
                college = dept
            )
        } catch (e: Exception) {
            // Any exception during parsing yields a StudentInfo built from its defaults.
            StudentInfo()
        }
    }
}
