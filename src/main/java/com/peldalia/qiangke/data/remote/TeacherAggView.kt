package com.peldalia.qiangke.data.remote

/** 教师聚合视图 */
data class TeacherAggView(
    val name: String = "",
    val department: String = "",
    val overall: Double? = null,
    val teaching: Double? = null,
    val attendance: Double? = null,
    val grading: Double? = null,
    val count: Int = 0,
    val tags: List<RatingTag> = emptyList(),
)
