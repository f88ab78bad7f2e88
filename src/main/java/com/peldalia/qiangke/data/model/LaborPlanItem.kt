package com.peldalia.qiangke.data.model

/**
 * 劳动实践"预约计划"条目。
 *
 * @param enabled 该条计划是否生效。
 */
data class LaborPlanItem(
    val activityId: String,
    val title: String,
    val clubName: String = "",
    val startTime: String = "",
    val signUpStartAt: String = "",
    val signUpEndAt: String = "",
    val enabled: Boolean = true,
    val identityName: String? = null,
)
