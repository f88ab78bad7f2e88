/*
 * Groups one balance with lists of usage and payment records.
 */
package com.peldalia.qiangke.data.model

data class ElectricityInfo(
    val balance: ElectricBalance,
    val usageRecords: List<ElectricityUsageRecord>,
    val paymentRecords: List<PaymentRecord>
)
