package com.peldalia.qiangke.ui.today

import android.content.Intent

/** Opens the given Activity from the fragment. */
class StartActivityAction(
    private val fragment: TodayFragment,
    private val target: Class<*>
) : () -> Unit {
    /**
     * requireContext throws if the fragment is detached when this runs.
     */
    override fun invoke() {
        fragment.startActivity(Intent(fragment.requireContext(), target))
    }
}
