/*
 * Keeps or drops courses by their local notOpened flag, according to the selected chip.
 */
package com.peldalia.qiangke.util

import com.peldalia.qiangke.data.model.Course

/**
 * 开课状态筛选：仅本地判断 Course.notOpened。
 */
object CourseOpenStateFilter {
    const val OPEN = "本学期开课"
    const val NOT_OPEN = "暂未开课"
    const val ALL = "全部"

    val CHIPS = listOf(OPEN, NOT_OPEN, ALL)

    /**
     * Any other filter string, including ALL, keeps every course.
     */
    fun matches(course: Course, filter: String): Boolean = when (filter) {
        NOT_OPEN -> course.notOpened
        OPEN -> !course.notOpened
        else -> true
    }
}
