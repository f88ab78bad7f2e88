/*
 * Invoked lazily, so the activity is looked up when the ViewModel is accessed.
 */
package com.peldalia.qiangke.ui.courses

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * activityViewModels 的 ViewModelStore 取自宿主 Activity。
 */
class ActivityViewModelStoreProducer(private val fragment: Fragment) : () -> ViewModelStore {
    /**
     * Throws via requireActivity if called before attach or after detach.
     */
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
