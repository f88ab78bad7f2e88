package com.peldalia.qiangke.data.remote

/**
 * 课程引用。
 * overall 可能为 null。
 */
data class CourseRefItem(
    val key: String = "",
    val name: String = "",
    val code: String = "",
    val overall: Double? = null,
    val ugcCount: Int = 0
)
