/*
 * Receives course-list results and writes them into CourseRepository state. A full load replaces
 * the course list after the stored open states and the plan are applied. Later batches are merged
 * into the existing list and cached under a throttle.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log

import com.peldalia.qiangke.data.model.Course

private const val TAG = "QiangKe-Repo"

class LoadCoursesCallback : CourseApiRepository.CourseListCallback {

    override fun onCoursesLoaded(apiCourses: List<Course>) {
        // An empty full load leaves the current course list as it is.
        if (apiCourses.isNotEmpty()) {
            CourseRepository._courses.value = CourseRepository.applyOpenStates(apiCourses)
            CourseRepository.applyPlanToCourses()
            Log.d(TAG, "已加载 ${apiCourses.size} 门真实课程")
        }
        // This sits outside the check so loading ends even when the list comes back empty, just as
        // it does on error.
        CourseRepository._isLoadingCourses.value = false
    }

    override fun onCoursesUpdated(apiCourses: List<Course>) {
        if (apiCourses.isEmpty()) return
        CourseRepository.mergeCourseBatch(apiCourses)
        CourseRepository.saveCacheThrottled(apiCourses)
        val withSchedule = apiCourses.count { it.schedule.isNotEmpty() }
        val withCapacity = apiCourses.count { it.capacity > 0 }
        Log.d(TAG, "课程批次合并: 共 ${apiCourses.size} 门，$withSchedule 门有时间, $withCapacity 门有容量")
    }

    override fun onError(message: String) {
        Log.e(TAG, "加载课程失败: $message")
        CourseRepository._isLoadingCourses.value = false
    }
}
