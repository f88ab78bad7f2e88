package com.peldalia.qiangke.data.model

/**
 * 培养方案（执行计划）中的一门课。
 *
 * @param name 课程名。
 * @param code 课程代码。
 * @param credits 学分。
 * @param category 归属类别。
 */
data class PlanCourse(
    val name: String,
    val code: String = "",
    val credits: Float = 0f,
    val category: String = "",
    val passed: Boolean = false,
    val failed: Boolean = false,
    val score: String = "",
)
