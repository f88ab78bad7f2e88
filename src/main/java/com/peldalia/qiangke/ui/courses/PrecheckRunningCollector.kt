/*
 * Re-renders the grab sheet whenever the precheck-running flag is emitted, without reading the
 * Boolean itself.
 */
package com.peldalia.qiangke.ui.courses

import kotlinx.coroutines.flow.FlowCollector

internal class PrecheckRunningCollector(private val fragment: CoursesFragment) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        fragment.renderGrabSheet()
    }
}
