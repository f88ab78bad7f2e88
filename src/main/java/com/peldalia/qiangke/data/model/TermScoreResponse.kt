/*
 * Holds a term's score records and recomputes credit-weighted GPA and average score on every
 * access. Both getters apply the same filtering to records, and a parseable makeup score takes
 * precedence over the regular score.
 */
package com.peldalia.qiangke.data.model

data class TermScoreResponse(
    val total: Int,
    val records: List<ScoreRecord>
) {
    /**
     * GPA = Σ(学分 × 绩点) / Σ(学分) — 按学分加权的平均绩点
     *
     * 参与计算的课程：有录入成绩 且 学分 > 0 的所有课程
     * （有补考成绩时按补考成绩计算）
     */
    val gpa: Double
        get() {
            var totalCreditPoints = 0.0
            var totalCredits = 0.0
            records.forEach { r ->
                val scoreD = makeupScoreOf(r) ?: scoreOf(r) ?: return@forEach
                // Credits that are non-numeric, zero or negative exclude the record from both
                // sums.
                val credits = r.credits.toDoubleOrNull() ?: return@forEach
                if (credits <= 0.0) return@forEach
                totalCredits += credits
                totalCreditPoints += credits * scoreToGpaPoint(scoreD)
            }
            // Returns 0.0 when no record qualified, which avoids dividing by zero. For example, 2
            // credits at 91 and 3 credits at 70 give (2*4.0+3*2.0)/5 = 2.8.
            return if (totalCredits == 0.0) 0.0 else totalCreditPoints / totalCredits
        }

    /**
     * 加权平均分 = Σ(学分 × 分数) / Σ(学分)
     * 与 GPA 使用相同的数据源和过滤条件
     */
    val averageScore: Double
        get() {
            var totalScorePoints = 0.0
            var totalCredits = 0.0
            records.forEach { r ->
                val scoreD = makeupScoreOf(r) ?: scoreOf(r) ?: return@forEach
                val credits = r.credits.toDoubleOrNull() ?: return@forEach
                if (credits <= 0.0) return@forEach
                totalCredits += credits
                totalScorePoints += credits * scoreD
            }
            // The same example gives (2*91+3*70)/5 = 78.4.
            return if (totalCredits == 0.0) 0.0 else totalScorePoints / totalCredits
        }

    private fun scoreOf(r: ScoreRecord): Double? = r.score.toDoubleOrNull()

    private fun makeupScoreOf(r: ScoreRecord): Double? = r.makeupScore?.toDoubleOrNull()

    /** 分数转绩点（90+=4.0, 85+=3.7, 82+=3.3, 78+=3.0, 75+=2.7, 72+=2.3, 68+=2.0, 64+=1.5, 60+=1.0, <60=0）*/
    private fun scoreToGpaPoint(score: Double): Double = when {
        score >= 90 -> 4.0
        score >= 85 -> 3.7
        score >= 82 -> 3.3
        score >= 78 -> 3.0
        score >= 75 -> 2.7
        score >= 72 -> 2.3
        score >= 68 -> 2.0
        score >= 64 -> 1.5
        score >= 60 -> 1.0
        else -> 0.0
    }
}
