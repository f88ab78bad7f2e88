package com.peldalia.qiangke.data.remote

/**
 * 课程列表分页响应。
 */
data class CourseListResponse(
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 20,
    val items: List<CourseListItem> = emptyList()
)
