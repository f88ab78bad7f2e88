/*
 * Bridges the select callback to a suspended drop-before-replace call. A success resumes the
 * coroutine with null, and a failure resumes it with the failure reason.
 */
package com.peldalia.qiangke.data.repository

import kotlinx.coroutines.CancellableContinuation

class DropForReplaceCallback(
        private val cont: CancellableContinuation<String?>
    ) : CourseApiRepository.SelectCallback {
        override fun onSuccess(courseId: String, message: String) {
            cont.resume(null) {}
        }
        override fun onFailed(courseId: String, reason: String) {
            cont.resume(reason) {}
        }
    }
