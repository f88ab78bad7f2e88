/*
 * Resumes a suspended seat query with the free seats from a course detail, or null if capacity
 * isn't positive or loading fails.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.CourseDetail

import kotlinx.coroutines.CancellableContinuation

internal class SeatsCallback(
    private val cont: CancellableContinuation<Int?>
) : CourseApiRepository.CourseDetailCallback {
    override fun onDetailLoaded(detail: CourseDetail) {
        // Capacity 30 with 32 enrolled yields 0, not -2.
        val seats = if (detail.capacity > 0) (detail.capacity - detail.enrolled).coerceAtLeast(0) else null
        cont.resume(seats, SeatsDetailLoadedHandler)
    }
    override fun onError(message: String) { cont.resume(null, SeatsErrorHandler) }
}
