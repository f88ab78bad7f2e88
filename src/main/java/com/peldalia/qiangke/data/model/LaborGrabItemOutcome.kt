/*
 * Records the result of one grab attempt for a single activity, with a message.
 */
package com.peldalia.qiangke.data.model

data class LaborGrabItemOutcome(
    val activityId: String,
    val title: String,
    val success: Boolean,
    val message: String,
)
