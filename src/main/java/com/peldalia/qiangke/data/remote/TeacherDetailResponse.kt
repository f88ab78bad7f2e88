package com.peldalia.qiangke.data.remote

/** 教师详情响应 */
data class TeacherDetailResponse(
    val key: String = "",
    val name: String = "",
    val department: String = "",
    val overall: Double? = null,
    val teaching: Double? = null,
    val attendance: Double? = null,
    val grading: Double? = null,
    val ugcCount: Int = 0,
    val baselineCount: Int = 0,
    val totalCount: Int = 0,
    val tags: List<RatingTagCount> = emptyList(),
    val courses: List<CourseRefItem> = emptyList(),
    val reviews: RatingListResponse = RatingListResponse(),
    val myReview: MyReview? = null,
    val hasBaseline: Boolean = false,
)
