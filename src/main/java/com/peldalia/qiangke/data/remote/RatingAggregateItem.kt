package com.peldalia.qiangke.data.remote

// ─────────────────────────────────────────────────────────────────────────────
// 数据模型
// ─────────────────────────────────────────────────────────────────────────────

data class RatingAggregateItem(
    val key: String                    = "",
    val ugcAvg: Double?                = null,
    val ugcCount: Int                  = 0,
    val baseline: TeacherAggView?      = null,  // 基准（允许为空）
    val teachers: List<TeacherAggView> = emptyList()
)
