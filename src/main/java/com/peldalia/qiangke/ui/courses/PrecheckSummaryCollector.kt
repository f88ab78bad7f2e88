/*
 * Re-renders the grab sheet on each precheck summary emission, without reading the string
 * directly.
 */
package com.peldalia.qiangke.ui.courses

import kotlinx.coroutines.flow.FlowCollector

internal class PrecheckSummaryCollector(private val fragment: CoursesFragment) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        fragment.renderGrabSheet()
    }
}
