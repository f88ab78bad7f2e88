/*
 * Holds a course's detail payload: identity fields, an optional overall score, counts, teachers,
 * tag counts, a review list and the caller's own review, each with a default.
 */
package com.peldalia.qiangke.data.remote

data class CourseDetailResponse(
    val key: String = "",
    val name: String = "",
    val code: String = "",
    val department: String = "",
    val overall: Double? = null,
    val ugcCount: Int = 0,
    val baselineCount: Int = 0,
    val teachers: List<TeacherRefItem> = emptyList(),
    val tags: List<RatingTagCount> = emptyList(),
    val reviews: RatingListResponse = RatingListResponse(),
    val myReview: MyReview? = null,
    val hasBaseline: Boolean = false,
)
