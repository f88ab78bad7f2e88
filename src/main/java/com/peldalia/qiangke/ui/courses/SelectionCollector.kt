/*
 * Refreshes the cart bar and the grab sheet from the selection, course list and grab statuses.
 * Selected ids with no matching course are ignored, so the count and credits cover only courses
 * that are found.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabStatus

import kotlinx.coroutines.flow.FlowCollector

internal class SelectionCollector(
    private val fragment: CoursesFragment
) : FlowCollector<Triple<Set<String>, List<Course>, Map<String, GrabStatus>>> {
    override suspend fun emit(value: Triple<Set<String>, List<Course>, Map<String, GrabStatus>>) {
        val (selected, courses, statuses) = value
        val selectedCourses = courses.filter { it.id in selected }
        val credits = selectedCourses.sumOf { it.credits.toDouble() }
        fragment.binding.tvCartBarCount.text =
            if (selectedCourses.isEmpty()) "志愿篮暂无课程" else "已选 ${selectedCourses.size} 门课程"
        // When nothing is selected, the credits text is left blank. For example, two courses of 2
        // and 1.5 credits sum to 3.5, which the fragment formats.
        fragment.binding.tvCartBarCredits.text =
            if (selectedCourses.isEmpty()) "" else "${fragment.formatCredits(credits)} 学分"
        fragment.renderGrabSheet(selectedCourses, statuses)
    }
}
