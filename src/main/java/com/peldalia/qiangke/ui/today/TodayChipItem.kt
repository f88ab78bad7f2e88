/*
 * Chip text plus the minutes value the comparator orders chips by.
 */
package com.peldalia.qiangke.ui.today

internal data class TodayChipItem(
    val minutes: Int,
    val endPeriod: Int,
    val text: String
)
