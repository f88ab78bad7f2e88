/*
 * Describes a payment order: amount as text and integer cents, term details, deadline and payment
 * channel.
 */
package com.peldalia.qiangke.data.remote

data class PayOrderResponse(
    val orderNo: String = "",
    val amountText: String = "",
    val amountCents: Int = 0,
    val termName: String = "",
    val termEnd: String = "",
    val payDeadline: String = "",
    val qrVersion: Int = 0,
    val payChannel: String = "qr",
    val payUrl: String? = null
)
