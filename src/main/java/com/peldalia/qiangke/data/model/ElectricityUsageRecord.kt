/*
 * Immutable value for one usage entry: time string, amount and meter.
 */
package com.peldalia.qiangke.data.model

data class ElectricityUsageRecord(
    val time: String,
    val usage: Double,
    val meter: String
)
