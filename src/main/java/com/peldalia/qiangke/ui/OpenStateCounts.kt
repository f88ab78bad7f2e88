package com.peldalia.qiangke.ui

/** 课程列表的开课状态计数，供开课状态 Chip 显示数量。 */
data class OpenStateCounts(val opening: Int = 0, val notOpen: Int = 0) {
    val total: Int get() = opening + notOpen
}
