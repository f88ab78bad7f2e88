package com.peldalia.qiangke.data.model

/**
 * Every field has an empty or zero default, so StudentInfo() builds a valid instance and partial
 * data can be filled in later with copy().
 */
data class StudentInfo(
    val name: String = "",
    val studentId: String = "",
    val major: String = "",
    val grade: String = "",
    val college: String = "",
    val completedCredits: Double = 0.0,
    val targetCredits: Double = 0.0,
    val minCredits: Double = 0.0,
    val requiredCredits: Double = 0.0,
    val categoryCredits: List<CategoryCredit> = emptyList(),
    val hasCredits: Boolean = false,
    val planName: String = "",
    val totalCourses: Int = 0,
    val passedCourses: Int = 0,
    val groupCompleted: Int = 0,
    val groupTotal: Int = 0,
    val planCourses: List<PlanCourse> = emptyList(),
    val gpa: Double = 0.0,
    val averageScore: Double = 0.0,
    val rank: Int = 0,
    val rankTotal: Int = 0,
    val completedCourses: Int = 0,
    val failedCourses: Int = 0,
    val pendingCourses: Int = 0,
    val currentTerm: String = "",
    val hasAcademicInfo: Boolean = false,
)
