/*
 * Payment order status record; every field has a default, and status starts as pending.
 */
package com.peldalia.qiangke.data.remote

data class PayOrderStatusResponse(
    val orderNo: String = "",
    val status: String = "pending",
    val amountText: String = "",
    val termName: String = "",
    val termEnd: String = "",
    val paidAt: String? = null
)
