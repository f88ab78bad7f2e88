/*
 * Displays grab progress from the activity-scoped MainViewModel. While the view is at least
 * STARTED, two concurrent collectors update the screen. One writes the totals and a
 * success-percentage ring from grabStats. The other derives acquired credits and the course count
 * by matching grabStatusMap against the current course list. The binding exists only between
 * onCreateView and onDestroyView, and every UI write happens inside that window.
 */
package com.peldalia.qiangke.ui.progress

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.databinding.FragmentProgressBinding
import com.peldalia.qiangke.ui.MainViewModel
import com.peldalia.qiangke.util.Format

import kotlinx.coroutines.launch

class ProgressFragment : Fragment() {

    private var _binding: FragmentProgressBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * Shared with other fragments of the host activity, so it reflects grab state driven
     * elsewhere.
     */
    private val viewModel: MainViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentProgressBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 返回按钮
        binding.toolbarProgress.setNavigationOnClickListener {
            findNavController().navigateUp()
        }

        observeViewModel()
    }

    private fun observeViewModel() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collectors are cancelled when the view drops below STARTED and relaunched on return,
            // so they never write to a cleared binding.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.grabStats.collect { stats ->
                        // 更新数字
                        binding.tvProgressTotal.text = stats.total.toString()
                        binding.tvProgressSuccess.text = stats.success.toString()
                        binding.tvProgressFail.text = stats.fail.toString()
                        binding.tvProgressPending.text = stats.pending.toString()

                        // 更新环形进度
                        if (stats.total > 0) {
                            // The percentage is truncated, not rounded: success 3 of total 8 gives
                            // 37.5, which becomes 37.
                            val pct = (stats.success.toFloat() / stats.total * 100).toInt()
                            binding.progressRing.progress = pct
                            binding.tvProgressPct.text = getString(R.string.progress_percent_format, pct)
                        } else {
                            // When total is 0 this branch skips the division and shows 0%.
                            binding.progressRing.progress = 0
                            binding.tvProgressPct.text = "0%"
                        }
                    }
                }
                launch {
                    viewModel.grabStatusMap.collect { statusMap ->
                        val successCourses = viewModel.courses.value.filter {
                            statusMap[it.id] == GrabStatus.SUCCESS
                        }
                        val credits = successCourses.sumOf { it.credits.toDouble() }
                        binding.tvAcquiredCredits.text = getString(R.string.acquired_credits_format, Format.credit(credits))
                        binding.tvAcquiredCourses.text = getString(R.string.acquired_courses_format, successCourses.size)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view references, because the fragment can outlive its view.
        _binding = null
    }
}
