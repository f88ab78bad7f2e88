/*
 * Re-renders the grab sheet each time a new attempt-info map is emitted, without passing the map
 * itself along.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.GrabAttemptInfo
import kotlinx.coroutines.flow.FlowCollector

internal class GrabAttemptInfoMapCollector(private val fragment: CoursesFragment) : FlowCollector<Map<String, GrabAttemptInfo>> {
    override suspend fun emit(value: Map<String, GrabAttemptInfo>) {
        fragment.renderGrabSheet()
    }
}
