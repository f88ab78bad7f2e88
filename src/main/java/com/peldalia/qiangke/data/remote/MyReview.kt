/*
 * Holds one review's status, score, optional text and reject reason with timestamps.
 */
package com.peldalia.qiangke.data.remote

data class MyReview(
    val id: Int = 0,
    val status: String = "",
    val score: Int = 0,
    val content: String? = null,
    val rejectReason: String? = null,
    val createdAt: String = "",
    val updatedAt: String = ""
)
