/*
 * Shows the grab progress indicator while grabbing is true and hides it otherwise, then re-renders
 * the grab sheet.
 */
package com.peldalia.qiangke.ui.courses

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

internal class GrabbingCollector(private val fragment: CoursesFragment) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // GONE rather than INVISIBLE, so the hidden indicator takes no layout space.
        fragment.grabBinding?.progressGrab?.visibility =
            if (value) View.VISIBLE else View.GONE
        fragment.renderGrabSheet()
    }
}
