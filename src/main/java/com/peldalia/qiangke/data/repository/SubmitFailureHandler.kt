/*
 * Passes a submit error string unchanged to the callback's onFailed for this course.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.Course

internal class SubmitFailureHandler (private val callback:CourseApiRepository.SelectCallback, private val course:Course) :(String)->Unit{
    override operator fun invoke(err: String) {
        callback.onFailed(course.id, err)
    }
}
