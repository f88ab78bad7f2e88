package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.Course

/**
 * 预取回调不需要读结果——空实现。
 */
internal val PrefetchResultIgnored: (Course) -> Unit = {}
