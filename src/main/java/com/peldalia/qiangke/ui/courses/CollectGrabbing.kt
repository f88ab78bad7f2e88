/*
 * Each isGrabbing value that the view model emits is handed to a GrabbingCollector bound to this
 * fragment.
 */
package com.peldalia.qiangke.ui.courses

internal suspend fun CoursesFragment.collectGrabbing() {
    viewModel.isGrabbing.collect(GrabbingCollector(this))
}
