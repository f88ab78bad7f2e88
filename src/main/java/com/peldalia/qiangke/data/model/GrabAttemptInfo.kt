/*
 * Per-course record of attempt count, last message, failure category and retry flag, stamped in
 * epoch milliseconds.
 */
package com.peldalia.qiangke.data.model

data class GrabAttemptInfo(
    val courseId: String,
    val attempts: Int = 0,
    val lastMessage: String = "",
    val failureType: GrabFailureType = GrabFailureType.NONE,
    val retryable: Boolean = false,
    val updatedAtMs: Long = System.currentTimeMillis()
)
