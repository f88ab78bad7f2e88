/*
 * Drives LoadingStateCollector with each value of the view model's loading flag.
 */
package com.peldalia.qiangke.ui.courses

internal class LoadingStateObserver(
    private val fragment: CoursesFragment
) {
    suspend fun observe() {
        fragment.viewModel.isLoadingCourses.collect(LoadingStateCollector(fragment))
    }
}
