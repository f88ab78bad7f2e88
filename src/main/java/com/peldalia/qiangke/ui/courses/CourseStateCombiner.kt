/*
 * Packs courses, selection and grab statuses into the Triple that CourseListCollector
 * destructures. grabAttemptInfo is accepted but left out, so a change to it only causes a fresh
 * emission of the other three.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabAttemptInfo
import com.peldalia.qiangke.data.model.GrabStatus

internal object CourseStateCombiner {
    fun combine(
        courses: List<Course>,
        selected: Set<String>,
        grabStatuses: Map<String, GrabStatus>,
        grabAttemptInfo: Map<String, GrabAttemptInfo>
    ): Triple<List<Course>, Set<String>, Map<String, GrabStatus>> = Triple(courses, selected, grabStatuses)
}
