/*
 * Launches one coroutine per view model stream in the given scope, so all nine observers and
 * collectors run at once.
 */
package com.peldalia.qiangke.ui.courses

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoursesFragment.observeViewModelScope(scope: CoroutineScope) {
    // Separate launches matter because collect suspends until its flow completes, so calling them
    // in sequence would stall the rest.
    scope.launch {
        FilteredCoursesObserver(this@observeViewModelScope).observe()
    }
    scope.launch { SelectionObserver(this@observeViewModelScope).observe() }
    scope.launch { LoadingStateObserver(this@observeViewModelScope).observe() }
    scope.launch { OpenStateCountsObserver(this@observeViewModelScope).observe() }
    scope.launch { collectGrabStats() }
    scope.launch { collectGrabAttemptInfoMap() }
    scope.launch { collectPrecheckRunning() }
    scope.launch { collectPrecheckSummary() }
    scope.launch { collectGrabbing() }
}
