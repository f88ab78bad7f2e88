package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.LaborPlanItem

// 闹钟触发：以 "alarm" 为原因执行抢报名。
suspend fun launchFromAlarm(items: List<LaborPlanItem>) = LaborGrabExecutor.execute(items, "alarm")
