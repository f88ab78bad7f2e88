/*
 * Each precheck summary string is handed to a PrecheckSummaryCollector bound to this fragment.
 */
package com.peldalia.qiangke.ui.courses

internal suspend fun CoursesFragment.collectPrecheckSummary() {
    viewModel.precheckSummary.collect(PrecheckSummaryCollector(this))
}
