/*
 * Packs the selection, full course list and grab statuses into one Triple in that order, which is
 * the shape SelectionCollector destructures.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabStatus

internal object CourseSelectionCombiner {
    fun combine(
        selected: Set<String>,
        courses: List<Course>,
        grabStatuses: Map<String, GrabStatus>
    ): Triple<Set<String>, List<Course>, Map<String, GrabStatus>> = Triple(selected, courses, grabStatuses)
}
