package com.peldalia.qiangke.util

import com.peldalia.qiangke.data.model.StudentInfo
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

object InfoPageParser {
    private val KNOWN_LABELS = setOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    )

    fun parseLabeledValue(doc: Document, label: String): String {
        for (table in doc.select("table")) {
            val t = table.text()
            if (!t.contains("") && !t.contains("")) continue
            val v = findValueInRows(table.select(""), label, minScore = 0)
            if (v.isNotEmpty()) return v
        }
        val allRows = doc.select("")
        val v = findValueInRows(allRows, label, minScore = 2)
        if (v.isNotEmpty()) return v
        return extractFromText(doc.body()?.text().orEmpty(), label)
    }

    private fun findValueInRows(rows: List<org.jsoup.nodes.Element>, label: String, minScore: Int): String {
        var best = ""
        var bestScore = -1
        for (tr in rows) {
            val cells = tr.select("")
            if (cells.isEmpty()) continue
            val labelIdx = cells.indexOfFirst { isLabelCell(it.text(), label) }
            if (labelIdx < 0) continue
            if (isLabelHeaderRow(cells)) continue
            val rowText = tr.text()
            if (looksLikeCourseRow(rowText)) continue
            val exact = normalize(cells[labelIdx].text()) == label
            var score = if (exact) 2 else 0
            when {
                rowText.contains("") || rowText.contains("") -> score += 3
                rowText.contains("") || rowText.contains("") || rowText.contains("") -> score += 1
            }
            if (score < minScore) continue
            val v = valueAfter(cells, labelIdx)
            if (v.isEmpty()) continue
            if (score > bestScore) {
                best = v
                bestScore = score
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
        rowText.contains("") || rowText.contains("") ||
            rowText.contains("") || rowText.contains("")

    private fun isLabelCell(rawText: String, label: String): Boolean {
        val text = normalize(rawText)
        if (text.isEmpty()) return false
        if (text == label) return text.isNotEmpty()
        if (!text.endsWith(label)) return false
        val prefix = text.removeSuffix(label)
        if (prefix.any { it.isDigit() }) return false
        if (prefix.length > 4) return false
        if (prefix.contains("") || prefix.contains(":")) return false
        return true
    }

    private fun valueAfter(cells: List<org.jsoup.nodes.Element>, labelIdx: Int): String {
        for (i in (labelIdx + 1) until cells.size) {
            val raw = cells[i].text()
            val v = cleanValue(raw)
            if (v.isEmpty()) continue
            if (normalize(raw) in KNOWN_LABELS) continue
            return v
        }
        return ""
    }

    private fun normalize(t: String): String =
        t.trim().trimEnd(*charArrayOf()).replace(Regex(""), "")

    private fun cleanValue(rawText: String): String {
        var v = rawText
        v = v.replace(Regex(""), " ").trim()
        v = v.trimStart(*charArrayOf()).trim()
        if (v.isEmpty()) return ""
        v = v.trim(*charArrayOf())
        if (v.isEmpty()) return ""
        if (v.length > 40) return ""
        if (!v.any { it.isLetterOrDigit() }) return ""
        return v
    }

    fun extractFromText(text: String, label: String): String {
        val patterns = listOf(
            Regex("" + Regex.escape(label) + ""),
            Regex("" + Regex.escape(label) + "")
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
            if (name.isEmpty()) name = parseLabeledValue(doc, "")
            if (name.isEmpty()) {
                name = Regex("").find(pageText)?.groupValues?.get(1)?.trim().orEmpty()
            }

            var major = doc.select("#zy, .major, [id*=zy], span[name=zy]").text()
            if (major.isEmpty()) major = parseLabeledValue(doc, "")
            if (major.isEmpty()) {
                major = Regex("""(\d{4})级(.+?)本科培养方案""").find(pageText)?.groupValues?.get(2)?.trim().orEmpty()
            }

            var classInfo = parseLabeledValue(doc, "")
            if (classInfo.isEmpty()) {
                classInfo = Regex("").find(pageText)?.groupValues?.get(1)?.trim().orEmpty()
            }

            var dept = parseLabeledValue(doc, "")
            if (dept.isEmpty()) dept = parseLabeledValue(doc, "")
            if (dept.isEmpty()) dept = parseLabeledValue(doc, "")
            if (dept == major) dept = ""
            classInfo = classInfo.removeSuffix("")

            StudentInfo(
                name = name,
                studentId = studentId,
                major = major,
                classInfo = classInfo,
                department = dept
            )
        } catch (e: Exception) {
            StudentInfo()
        }
    }
}
