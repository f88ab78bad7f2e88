package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.LaborPlanItem

// 立即执行：按给定原因执行抢报名。
suspend fun runImmediate(items: List<LaborPlanItem>, reason: String) = LaborGrabExecutor.execute(items, reason)
