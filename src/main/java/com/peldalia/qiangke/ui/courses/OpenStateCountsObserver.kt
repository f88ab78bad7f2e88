/*
 * Routes each open-state counts value from the view model to OpenStateCountsCollector.
 */
package com.peldalia.qiangke.ui.courses

internal class OpenStateCountsObserver(
    private val fragment: CoursesFragment
) {
    suspend fun observe() {
        fragment.viewModel.openStateCounts.collect(OpenStateCountsCollector(fragment))
    }
}
