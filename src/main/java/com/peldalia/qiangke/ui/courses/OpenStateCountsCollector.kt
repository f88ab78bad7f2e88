/*
 * Hands each open-state count snapshot straight to the fragment, which redraws its chip counts. No
 * filtering or diffing happens here.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.ui.OpenStateCounts

import kotlinx.coroutines.flow.FlowCollector

internal class OpenStateCountsCollector(
    private val fragment: CoursesFragment
) : FlowCollector<OpenStateCounts> {
    override suspend fun emit(value: OpenStateCounts) {
        fragment.renderOpenStateChipCounts(value)
    }
}
