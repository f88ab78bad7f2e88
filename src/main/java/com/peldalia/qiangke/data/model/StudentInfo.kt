/*
 * Describes a student's profile, credit progress, plan courses and grade statistics, where every
 * field defaults to empty or zero so a source can fill only part of it. mergeWith lays a newer
 * snapshot over an older one, keeping older text and lists where the newer ones are empty and
 * switching the credit counts and the academic statistics as whole groups.
 */
package com.peldalia.qiangke.data.model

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

/**
 * For each gated group the newer values win unless only the receiver has that group. For example,
 * a receiver with hasCredits true and a newer one with it false keeps the receiver's credits,
 * while both false takes the newer defaults.
 */
fun StudentInfo.mergeWith(newer: StudentInfo) = StudentInfo(
    name = newer.name.ifEmpty { name },
    studentId = newer.studentId.ifEmpty { studentId },
    major = newer.major.ifEmpty { major },
    grade = newer.grade.ifEmpty { grade },
    college = newer.college.ifEmpty { college },
    completedCredits = if (newer.hasCredits || !hasCredits) newer.completedCredits else completedCredits,
    targetCredits = if (newer.hasCredits || !hasCredits) newer.targetCredits else targetCredits,
    minCredits = if (newer.hasCredits || !hasCredits) newer.minCredits else minCredits,
    requiredCredits = if (newer.hasCredits || !hasCredits) newer.requiredCredits else requiredCredits,
    categoryCredits = newer.categoryCredits.ifEmpty { categoryCredits },
    hasCredits = newer.hasCredits || hasCredits,
    planName = newer.planName.ifEmpty { planName },
    totalCourses = if (newer.hasCredits || !hasCredits) newer.totalCourses else totalCourses,
    passedCourses = if (newer.hasCredits || !hasCredits) newer.passedCourses else passedCourses,
    groupCompleted = if (newer.hasCredits || !hasCredits) newer.groupCompleted else groupCompleted,
    groupTotal = if (newer.hasCredits || !hasCredits) newer.groupTotal else groupTotal,
    planCourses = newer.planCourses.ifEmpty { planCourses },
    gpa = if (newer.hasAcademicInfo || !hasAcademicInfo) newer.gpa else gpa,
    averageScore = if (newer.hasAcademicInfo || !hasAcademicInfo) newer.averageScore else averageScore,
    rank = if (newer.hasAcademicInfo || !hasAcademicInfo) newer.rank else rank,
    rankTotal = if (newer.hasAcademicInfo || !hasAcademicInfo) newer.rankTotal else rankTotal,
    completedCourses = if (newer.hasAcademicInfo || !hasAcademicInfo) newer.completedCourses else completedCourses,
    failedCourses = if (newer.hasAcademicInfo || !hasAcademicInfo) newer.failedCourses else failedCourses,
    pendingCourses = if (newer.hasAcademicInfo || !hasAcademicInfo) newer.pendingCourses else pendingCourses,
    currentTerm = newer.currentTerm.ifEmpty { currentTerm },
    hasAcademicInfo = newer.hasAcademicInfo || hasAcademicInfo,
)
