package com.peldalia.qiangke.data.remote

/**
 * 会员状态精简快照。
 *
 * @param flagKeys 会员持有的 flagKey 列表
 * @param expireAt 到期时间，缺省为空字符串
 */
data class EntitlementSnapshot(
    val flagKeys: List<String> = emptyList(),
    val expireAt: String = ""
)
