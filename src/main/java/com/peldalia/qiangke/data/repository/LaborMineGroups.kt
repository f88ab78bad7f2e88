/*
 * Holds labor activities split into three lists: pending, started and finished.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.LaborActivity

data class LaborMineGroups(
    val pending: List<LaborActivity>,
    val started: List<LaborActivity>,
    val finished: List<LaborActivity>,
)
