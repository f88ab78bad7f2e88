/*
 * Holds one course's detail fields, with parsed schedule entries beside the raw schedule and
 * location text; the later fields default to empty or zero when omitted.
 */
package com.peldalia.qiangke.data.model

data class CourseDetail(
    val courseCode: String,
    val courseName: String,
    val courseSequenceCode: String,
    val teacher: String,
    val credits: Float,
    val department: String,
    val category: String,
    val examType: String,
    val scheduleList: List<ScheduleEntry> = emptyList(),
    val rawSchedule: String = "",
    val rawLocation: String = "",
    val campus: String = "",
    val capacity: Int = 0,
    val enrolled: Int = 0
)
