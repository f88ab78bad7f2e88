package com.peldalia.qiangke.data.remote

// 评价列表的分页响应
data class RatingListResponse(
    val total: Int              = 0,
    val page: Int               = 1,
    val limit: Int              = 20,
    val items: List<RatingListItem> = emptyList()
)
