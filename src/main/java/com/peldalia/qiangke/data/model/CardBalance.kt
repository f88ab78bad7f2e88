package com.peldalia.qiangke.data.model

/**
 * 卡余额。
 */
data class CardBalance(
    val balance: Double,
    val raw: String
)
