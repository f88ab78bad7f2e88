package com.peldalia.qiangke.data.remote

/**
 * Feature flag 状态。
 *
 * @param requireEntitlement 缺失时降级为 false。
 */
data class FlagState(
    val key: String = "",
    val status: String = "on",
    val message: String = "",
    val minAffected: Int? = null,
    val maxAffected: Int? = null,
    val requireEntitlement: Boolean = false
)
