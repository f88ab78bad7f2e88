package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.GrabStatus

// 购物车清理时保留已抢成功的课程
val clearCartFilter: (String) -> Boolean = { id ->
    CourseRepository._grabStatusMap.value[id] != GrabStatus.SUCCESS
}
