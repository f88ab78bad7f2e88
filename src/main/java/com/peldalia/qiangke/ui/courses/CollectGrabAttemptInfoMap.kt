/*
 * Each map of grab attempt info that the view model emits is handed to a
 * GrabAttemptInfoMapCollector bound to this fragment.
 */
package com.peldalia.qiangke.ui.courses

internal suspend fun CoursesFragment.collectGrabAttemptInfoMap() {
    viewModel.grabAttemptInfoMap.collect(GrabAttemptInfoMapCollector(this))
}
