/*
 * Holds a feedback reply; by default, ok is false and id is -1.
 */
package com.peldalia.qiangke.data.remote

data class FeedbackResponse(
    val ok: Boolean = false,
    val id: Int = -1
)
