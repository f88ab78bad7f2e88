/*
 * Holds purchased and subsidy amounts; total re-adds them on each read.
 */
package com.peldalia.qiangke.data.model

data class ElectricBalance(
    val purchased: Double,
    val subsidy: Double
) {
    val total: Double get() = purchased + subsidy
}
