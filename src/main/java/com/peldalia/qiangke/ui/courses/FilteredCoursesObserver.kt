/*
 * Feeds CourseListCollector from the filtered courses, selection, grab statuses and grab attempt
 * info. combine waits until all four flows have a value, then emits again whenever any of them
 * changes.
 */
package com.peldalia.qiangke.ui.courses

import kotlinx.coroutines.flow.combine

internal class FilteredCoursesObserver(
    private val fragment: CoursesFragment
) {
    suspend fun observe() {
        combine(
            fragment.viewModel.filteredCourses,
            fragment.viewModel.selected,
            fragment.viewModel.grabStatusMap,
            fragment.viewModel.grabAttemptInfoMap
        ) { courses, selected, statuses, grabAttempts ->
            CourseStateCombiner.combine(courses, selected, statuses, grabAttempts)
        }.collect(CourseListCollector(fragment))
    }
}
