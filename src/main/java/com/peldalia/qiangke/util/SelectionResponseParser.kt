/*
 * Sorts a course-selection reply body into a Status with a fixed Chinese message. parse strips
 * HTML tags and collapses whitespace, then tests keyword and JSON-style patterns in a fixed order,
 * and the first rule that matches decides the result.
 */
package com.peldalia.qiangke.util

object SelectionResponseParser {
    enum class Status {
        SUCCESS, ALREADY_SELECTED, FULL, CONFLICT, FAILURE, UNKNOWN
    }

    data class Result(val status: Status, val message: String)

    fun parse(body: String): Result {
        /**
         * Tags become spaces so text on either side of them does not run together.
         */
        val plain = body
            .replace(Regex("<[^>]*>"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        /**
         * A lowercased copy for the English and JSON patterns; the Chinese checks use ignoreCase
         * on plain.
         */
        val compact = plain.lowercase()

        /**
         * Order matters: a body with "选课成功" and "时间冲突" is CONFLICT, because full, conflict and
         * duplicate words are checked before any success marker.
         */
        return when {
            plain.containsAny("名额已满", "容量已满", "已满", "满员") ||
                compact.contains(Regex("\\bfull\\b")) -> Result(Status.FULL, "名额已满")
            plain.containsAny("时间冲突", "课程冲突", "上课时间冲突", "冲突") ||
                compact.contains("conflict") -> Result(Status.CONFLICT, "课程时间冲突")
            plain.containsAny("已经选过", "已选过", "已选择", "重复选课", "重复") ||
                compact.contains("already selected") ||
                compact.contains("duplicate") -> Result(Status.ALREADY_SELECTED, "已选过此课程")
            // Explicit failure flags beat success flags: a "code":500 or "success":false body is
            // FAILURE even if it also contains 成功.
            compact.contains(Regex("[\\\"']?(?:success|successful)[\\\"']?\\s*:\\s*false")) ||
                compact.contains(Regex("[\\\"']?code[\\\"']?\\s*:\\s*(?:-?1|[45]\\d{2})")) ->
                Result(Status.FAILURE, "选课失败")
            compact.contains(Regex("[\\\"']?(?:success|successful)[\\\"']?\\s*:\\s*true")) ||
                compact.contains(Regex("[\\\"']?code[\\\"']?\\s*:\\s*0")) -> Result(Status.SUCCESS, "选课成功")
            // Generic failure words precede generic success words, so "不成功", which contains 成功,
            // gives FAILURE.
            plain.containsAny("失败", "错误", "不成功", "未成功") ||
                compact.contains("error") ||
                compact.contains("failed") ||
                compact.contains("failure") -> Result(Status.FAILURE, "选课失败")
            plain.containsAny("选课成功", "提交成功", "操作成功", "添加成功", "成功") ||
                compact.contains("success") ||
                compact.contains("successful") -> {
                Result(Status.SUCCESS, "选课成功")
            }

            else -> Result(Status.UNKNOWN, "教务系统返回了未识别的结果")
        }
    }

    /**
     * Case-insensitive substring test that returns true at the first term found.
     */
    private fun String.containsAny(vararg terms: String): Boolean = terms.any { contains(it, ignoreCase = true) }
}
