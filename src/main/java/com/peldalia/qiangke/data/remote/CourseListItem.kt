package com.peldalia.qiangke.data.remote

/**
 * 课程列表项。
 * overall 可能为 null。
 * hasBaseline 标识是否包含上架基线。
 */
data class CourseListItem(
    val key: String = "",
    val name: String = "",
    val code: String = "",
    val department: String = "",
    val overall: Double? = null,
    val ugcCount: Int = 0,
    val teacherRef: TeacherRefItem? = null,
    val teacherCount: Int = 0,
    val tags: List<RatingTagCount> = emptyList(),
    val hasBaseline: Boolean = false
)
