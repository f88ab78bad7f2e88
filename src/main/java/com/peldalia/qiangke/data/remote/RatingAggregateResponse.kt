/*
 * Wraps aggregated rating items in a list that defaults to empty.
 */
package com.peldalia.qiangke.data.remote

data class RatingAggregateResponse(
    val items: List<RatingAggregateItem> = emptyList()
)
