/*
 * Holds one repair order as display strings, with its status kept both as an Int code and as text.
 */
package com.peldalia.qiangke.data.model

data class RepairOrder(
    val taskId: String,
    val title: String,
    val orderNumber: String,
    val workHours: String,
    val reporter: String,
    val location: String,
    val createTime: String,
    val status: Int,
    val statusText: String,
)
