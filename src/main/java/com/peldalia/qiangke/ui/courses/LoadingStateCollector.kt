package com.peldalia.qiangke.ui.courses

import kotlinx.coroutines.flow.FlowCollector

internal class LoadingStateCollector(
    private val fragment: CoursesFragment
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        fragment.adapter.loading = value
        // The adapter reads the flag only while binding, so the rows are rebound here.
        fragment.adapter.notifyItemRangeChanged(0, fragment.adapter.itemCount)
        // Uses the current list size, since this flow carries only the flag.
        fragment.renderEmptyState(fragment.viewModel.filteredCourses.value.size)
    }
}
