package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.Course

// Matches courses that have a code but are still missing a schedule or a capacity.
internal object PrefetchCourseFilter : (Course) -> Boolean {
    /**
     * A whitespace-only code counts as blank, and a capacity of zero or less counts as missing.
     */
    override fun invoke(it: Course): Boolean =
        it.courseCode.isNotBlank() &&
            (it.schedule.isBlank() || it.capacity <= 0)
}
