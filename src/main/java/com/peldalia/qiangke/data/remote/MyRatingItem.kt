/*
 * Holds one rating the user submitted, with its target, review status, score and optional text.
 */
package com.peldalia.qiangke.data.remote

data class MyRatingItem(
    val id: Int = 0,
    val targetType: String = "",
    val targetKey: String = "",
    val displayName: String = "",
    val status: String = "",
    val score: Int = 0,
    val content: String? = null,
    val rejectReason: String? = null,
    val updatedAt: String = ""
)
