/*
 * Wraps a list of rating items with total, page and limit counts.
 */
package com.peldalia.qiangke.data.remote

data class MyRatingsResponse(
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 20,
    val items: List<MyRatingItem> = emptyList()
)
