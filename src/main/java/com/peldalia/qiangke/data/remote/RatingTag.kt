package com.peldalia.qiangke.data.remote

/** 评价标签 */
data class RatingTag(
    val name: String = "",
    val sentiment: String = "",
    val count: Int = 0,
)
