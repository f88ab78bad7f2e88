package com.peldalia.qiangke.data.model

/**
 * One repair order as the showrepair page gives it; building holds the Project_Name field.
 */
data class RepairOrderDetail(
    val taskId: String,
    val area: String,
    val building: String,
    val phone: String,
    val address: String,
    val desc: String,
    val progress: List<RepairProgress>
)
