/*
 * Passes an error message to verifyUnavailable, together with the course, attempt number and
 * callback captured at construction.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.Course

internal class VerifyUnavailableHandler (private val course:Course, private val attempt:Int, private val callback:CourseApiRepository.SelectCallback) :(String)->Unit{
    override operator fun invoke(msg: String) {
        CourseApiRepository.verifyUnavailable(course, attempt, msg, callback)
    }
}
