/*
 * Carries one page of teacher rows; defaults are page 1, limit 20 and no items.
 */
package com.peldalia.qiangke.data.remote

data class TeacherListResponse(
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 20,
    val items: List<TeacherListItem> = emptyList(),
)
