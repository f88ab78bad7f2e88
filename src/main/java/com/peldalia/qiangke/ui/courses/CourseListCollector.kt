/*
 * Pushes each combined snapshot of courses, selection and grab statuses into the course list
 * screen, then starts two prefetches: rating data for every course name, and the fragment's own
 * prefetch for the first 24 courses.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.data.repository.RatingRepository

import kotlinx.coroutines.flow.FlowCollector

internal class CourseListCollector(
    private val fragment: CoursesFragment
) : FlowCollector<Triple<List<Course>, Set<String>, Map<String, GrabStatus>>> {
    override suspend fun emit(value: Triple<List<Course>, Set<String>, Map<String, GrabStatus>>) {
        val (courses, selected, statuses) = value
        fragment.adapter.submitList(courses, selected, statuses)
        fragment.renderEmptyState(courses.size)
        // The loading flag is read when each snapshot arrives, so 12 courses received mid-load
        // show "已加载 12 门课程", and otherwise "12 门课程".
        fragment.binding.tvResultCount.text = if (fragment.viewModel.isLoadingCourses.value) {
            "已加载 ${courses.size} 门课程"
        } else {
            "${courses.size} 门课程"
        }
        RatingRepository.prefetchCourses(
            fragment.requireContext().applicationContext,
            courses.map { it.name }
        )
        // Only the first 24 courses are passed to the fragment's prefetch.
        fragment.prefetchCourses(courses.take(24))
    }
}
