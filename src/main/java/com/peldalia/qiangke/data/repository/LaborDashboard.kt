package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.LaborActivity
import com.peldalia.qiangke.data.model.LaborClubInfo
import com.peldalia.qiangke.data.model.LaborClubProgress

/** 劳动俱乐部首页的四板块：进度、已加入俱乐部、我的活动、可报名活动。 */
data class LaborDashboard(
    val progress: LaborClubProgress,
    val joinedClubs: List<LaborClubInfo>,
    val myActivities: List<LaborActivity>,
    val availableActivities: List<LaborActivity>,
)
