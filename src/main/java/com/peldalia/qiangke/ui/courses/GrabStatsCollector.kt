/*
 * Writes the success, fail and pending counts into the grab sheet's stats text, in that argument
 * order, then re-renders the sheet.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.GrabStats
import kotlinx.coroutines.flow.FlowCollector

internal class GrabStatsCollector(private val fragment: CoursesFragment) : FlowCollector<GrabStats> {
    override suspend fun emit(value: GrabStats) {
        // The null-checked chain skips the text update when there is no grab binding, but
        // renderGrabSheet below still runs.
        fragment.grabBinding?.tvGrabStats?.text = fragment.getString(
            R.string.grab_sheet_stats,
            value.success,
            value.fail,
            value.pending,
        )
        fragment.renderGrabSheet()
    }
}
