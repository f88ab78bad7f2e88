package com.peldalia.qiangke.data.model

/**
 * 积分总览 + 各分类。
 */
data class AacCreditDashboard(
    val info: AacCreditInfo,
    val categories: List<AacCreditCategory>
)
