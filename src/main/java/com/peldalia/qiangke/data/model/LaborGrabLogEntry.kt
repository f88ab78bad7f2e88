/*
 * Stores one log record: a timestamp, a type string and a message, plus optional run, grab-time
 * and detail fields.
 */
package com.peldalia.qiangke.data.model

data class LaborGrabLogEntry(
    /**
     * 日志时间戳
     */
    val ts: Long,
    val type: String, // LaborGrabLogType
    val message: String,
    val runId: String = "",
    val grabAt: Long = 0L,
    val detail: String = "",
)
