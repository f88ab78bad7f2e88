/*
 * Each precheckRunning value that the view model emits is handed to a PrecheckRunningCollector
 * bound to this fragment.
 */
package com.peldalia.qiangke.ui.courses

internal suspend fun CoursesFragment.collectPrecheckRunning() {
    viewModel.precheckRunning.collect(PrecheckRunningCollector(this))
}
