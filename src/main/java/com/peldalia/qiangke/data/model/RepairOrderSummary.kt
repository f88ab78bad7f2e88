/*
 * Groups repair orders into two lists: pending and completed.
 */
package com.peldalia.qiangke.data.model

data class RepairOrderSummary(
    val pending: List<RepairOrder>,
    val completed: List<RepairOrder>,
)
