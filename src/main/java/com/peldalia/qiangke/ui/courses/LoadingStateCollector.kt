package com.peldalia.qiangke.ui.courses

import kotlinx.coroutines.flow.FlowCollector

internal class LoadingStateCollector(
    private val fragment: CoursesFragment
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        fragment.adapter.setLoading(value)
        // Uses the current list size, since this flow carries only the flag.
        fragment.renderEmptyState(fragment.viewModel.filteredCourses.value.size)
    }
}
