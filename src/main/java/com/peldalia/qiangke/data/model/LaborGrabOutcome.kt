/*
 * Summarises a whole grab run: when it finished, its trigger, overall status, message and per-item
 * results.
 */
package com.peldalia.qiangke.data.model

data class LaborGrabOutcome(
    val finishedAt: Long,
    val trigger: String,
    val ok: Boolean,
    val message: String,
    val results: List<LaborGrabItemOutcome> = emptyList(),
)
