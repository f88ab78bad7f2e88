package com.peldalia.qiangke.data.remote

// 单条评价
data class RatingListItem(
    val id: Int         = 0,
    val score: Int      = 0,
    val content: String? = null,
    val author: String  = "",
    val createdAt: String = ""
)
