/*
 * Orders chips ascending by minutes; equal minutes compare as equal, ignoring text.
 */
package com.peldalia.qiangke.ui.today

internal class TodayChipMinutesComparator : Comparator<TodayChipItem> {
    override fun compare(a: TodayChipItem, b: TodayChipItem): Int {
        return compareValues(a.minutes, b.minutes)
    }
}
