/*
 * Turns the callback for one select-course attempt into a SubmitResult for the suspended caller.
 * On success it records the attempt in CourseRepository with failure type NONE. On failure it
 * classifies the reason and marks whether it can be retried, leaving the retry decision to the
 * caller. The attempt number is carried into every result.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabFailureType

import kotlinx.coroutines.CancellableContinuation

private const val TAG = "QiangKe-Repo"

class SubmitSingleCourseCallback(
        private val course: Course,
        private val attempt: Int,
        private val continuation: CancellableContinuation<CourseRepository.SubmitResult>
    ) : CourseApiRepository.SelectCallback {

        override fun onSuccess(courseId: String, message: String) {
            Log.d(TAG, "✅ 选课成功: ${course.name} ($message)")
            // A blank server message is replaced with a default text, so the recorded and returned
            // message is never empty.
            val successMessage = message.ifBlank { "选课成功" }
            CourseRepository.markAttempt(courseId, attempt, successMessage, GrabFailureType.NONE, false)
            continuation.resume(
                CourseRepository.SubmitResult(
                    success = true,
                    message = successMessage,
                    attempts = attempt
                )
            ) {}
        }

        override fun onFailed(courseId: String, reason: String) {
            val failureType = CourseRepository.classifyFailure(reason)
            // Whether a retry is allowed depends on both the classified type and the raw reason
            // text. Unlike onSuccess, this path does not call markAttempt.
            val isRetryable = CourseRepository.isRetryable(failureType, reason)
            Log.w(TAG, "❌ 选课失败: ${course.name} ($reason, retryable=$isRetryable)")
            continuation.resume(
                CourseRepository.SubmitResult(
                    success = false,
                    message = reason,
                    failureType = failureType,
                    attempts = attempt,
                    retryable = isRetryable
                )
            ) {}
        }
    }
