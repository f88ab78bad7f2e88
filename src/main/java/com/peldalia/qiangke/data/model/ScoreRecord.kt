/*
 * Holds one course result as text and decides whether it was passed.
 */
package com.peldalia.qiangke.data.model

data class ScoreRecord(
    val termId: String = "",
    val courseCode: String = "",
    val courseName: String = "",
    val credits: String = "0",
    val score: String = "",
    val courseType: String? = null,
    val examType: String? = null,
    val retakeScore: String? = null,
    val makeupScore: String? = null
) {
    val passed: Boolean
        get() {
            // A non-null makeup score is judged instead of score; "59.5" fails, and non-numeric
            // text, even empty, passes unless it is one of the three listed values.
            val s = makeupScore ?: score
            val numeric = s.toDoubleOrNull()
            if (numeric != null) return numeric >= 60.0
            return s !in listOf("不及格", "不合格", "重修")
        }
}
