/*
 * Payment preview record giving the price as both text and cents; the channel defaults to qr.
 */
package com.peldalia.qiangke.data.remote

data class PayPreviewResponse(
    val priceText: String = "",
    val priceCents: Int = 0,
    val termName: String = "",
    val termEnd: String = "",
    val qrVersion: Int = 0,
    val payChannel: String = "qr"
)
