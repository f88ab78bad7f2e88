package com.peldalia.qiangke.data.remote

/** 兑换响应 */
data class RedeemResponse(
    val flagKeys: List<String> = emptyList(),
    val expireAt: String = "",
)
