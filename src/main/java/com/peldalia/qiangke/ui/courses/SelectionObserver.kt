/*
 * Combines the selection, the unfiltered course list and grab statuses for SelectionCollector, so
 * the cart still counts selected courses that the current filter hides.
 */
package com.peldalia.qiangke.ui.courses

import kotlinx.coroutines.flow.combine

internal class SelectionObserver(
    private val fragment: CoursesFragment
) {
    suspend fun observe() {
        combine(
            fragment.viewModel.selected,
            fragment.viewModel.courses,
            fragment.viewModel.grabStatusMap
        ) { selected, courses, statuses ->
            CourseSelectionCombiner.combine(selected, courses, statuses)
        }.collect(SelectionCollector(fragment))
    }
}
