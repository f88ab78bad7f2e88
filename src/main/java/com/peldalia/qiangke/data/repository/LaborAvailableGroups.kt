package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.LaborActivity

/** 劳动报名页四组：当前可抢 / 已满 / 未开始 / 已过期。 */
data class LaborAvailableGroups(
    val grabbable: List<LaborActivity>,
    val full: List<LaborActivity>,
    val notStarted: List<LaborActivity>,
    val expired: List<LaborActivity>,
)
