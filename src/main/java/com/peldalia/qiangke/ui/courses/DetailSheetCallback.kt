/*
 * Connects a detail-load result for one course to a UI callback. The caller receives the
 * repository's merged Course, with schedule, location, campus, capacity and enrollment filled in,
 * rather than the raw detail object.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.CourseDetail
import com.peldalia.qiangke.data.repository.CourseApiRepository
import com.peldalia.qiangke.data.repository.CourseRepository

// 把 [CourseApiRepository] 返回的详情写入 [CourseRepository]，再读回最新 Course 交给 UI，
// 找不到时沿用原来的 Course。onError 不做处理。
internal class DetailSheetCallback(
    private val course: Course,
    private val onUpdated: (Course) -> Unit
) : CourseApiRepository.CourseDetailCallback {
    override fun onDetailLoaded(detail: CourseDetail) {
        CourseRepository.updateCourseDetail(
            course.id,
            detail.rawSchedule,
            detail.rawLocation,
            detail.campus,
            detail.capacity,
            detail.enrolled
        )
        // The lookup matches by id and runs after the update above, so a course found here already
        // carries the new detail fields.
        onUpdated(CourseRepository.courses.value.firstOrNull { it.id == course.id } ?: course)
    }

    override fun onError(message: String) = Unit
}
