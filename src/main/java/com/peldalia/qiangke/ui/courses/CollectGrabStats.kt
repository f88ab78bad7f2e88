/*
 * Each grab stats value that the view model emits is handed to a GrabStatsCollector bound to this
 * fragment.
 */
package com.peldalia.qiangke.ui.courses

internal suspend fun CoursesFragment.collectGrabStats() {
    viewModel.grabStats.collect(GrabStatsCollector(this))
}
