/*
 * Holds one teacher row from a remote list: scores stay null when absent, while counts, tags and
 * the baseline flag default to zero, empty or false.
 */
package com.peldalia.qiangke.data.remote

data class TeacherListItem(
    val key: String = "",
    val name: String = "",
    val department: String = "",
    val overall: Double? = null,
    val teaching: Double? = null,
    val grading: Double? = null,
    val ugcCount: Int = 0,
    val baselineCount: Int = 0,
    val totalCount: Int = 0,
    val tags: List<RatingTagCount> = emptyList(),
    val courseCount: Int = 0,
    val hasBaseline: Boolean = false,
)
