/*
 * Shows the course cart held by the activity-scoped MainViewModel and connects its buttons to the
 * grab, retry, precheck and clear actions. While the view is at least STARTED, several view-model
 * flows are collected, and most of them call refreshCart. refreshCart reads the current values of
 * the cart, status, attempt-info and precheck flows together and passes them to CartAdapter and
 * the summary text. Because of this, a change in any one flow redraws the whole list. The view
 * binding exists only between onCreateView and onDestroyView, so every UI update has to run inside
 * that window.
 */
package com.peldalia.qiangke.ui.cart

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
import androidx.recyclerview.widget.LinearLayoutManager
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.databinding.FragmentCartBinding
import com.peldalia.qiangke.ui.MainViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

/**
 * 购课车页面
 */
class CartFragment : Fragment() {

    /**
     * Holds the binding only while a view exists: it is set in onCreateView and cleared in
     * onDestroyView.
     */
    private var _binding: FragmentCartBinding? = null
    /**
     * Throws a NullPointerException if used before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * This is scoped to the activity, so cart, selection and grab state are shared with other
     * fragments of that activity and outlive this fragment's view.
     */
    private val viewModel: MainViewModel by activityViewModels()
    private lateinit var adapter: CartAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCartBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbarCart.setNavigationOnClickListener {
            findNavController().navigateUp()
        }
        setupRecyclerView()
        setupButtons()
        observeViewModel()
    }

    private fun setupRecyclerView() {
        // The adapter never changes state itself: removing, moving and attempt labels are all
        // handed to the view model.
        adapter = CartAdapter(
            onRemove = { viewModel.removeFromCart(it) },
            // 顺序只存在 planOrder 里，这里不收集它，移动后直接刷新列表。
            onMove = { id, move -> viewModel.moveInCart(id, move); refreshCart() },
            attemptTextProvider = { viewModel.grabAttemptText(it) }
        )
        binding.rvCart.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@CartFragment.adapter
        }
    }

    private fun setupButtons() {
        binding.btnGrab.setOnClickListener {
            val selectedIds = viewModel.selected.value
            // This is true when at least one selected id has a status other than SUCCESS, and an
            // id with no status entry counts as well. With an empty selection, or with a selection
            // that is all SUCCESS, no grab starts and the snackbar is shown.
            val hasNonSuccess = selectedIds.any { id ->
                viewModel.grabStatusMap.value[id] != GrabStatus.SUCCESS
            }
            if (!hasNonSuccess) {
                Snackbar.make(binding.root, "请先在「课程」页面添加课程", Snackbar.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            viewModel.startGrab()
        }

        binding.btnRetry.setOnClickListener {
            viewModel.retryFailed()
            Snackbar.make(binding.root, "已重置失败课程，可重新抢课", Snackbar.LENGTH_SHORT).show()
        }

        binding.btnPrecheck.setOnClickListener {
            viewModel.precheckCart()
        }

        // The cart is cleared only after the user confirms the dialog; the cancel button does
        // nothing.
        binding.btnClearCart.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("清空购课车")
                .setMessage("确定清除所有未成功的课程吗？")
                .setPositiveButton("清空") { _, _ ->
                    viewModel.clearCart()
                    Snackbar.make(binding.root, "已清空购课车", Snackbar.LENGTH_SHORT).show()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    private fun observeViewModel() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The collectors are cancelled when the view drops below STARTED and are launched
            // again when it returns, so no UI writes happen while the fragment is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // Each of these flows redraws the whole list, because refreshCart reads the
                    // latest values of all the flows it uses, not just the value that was emitted.
                    viewModel.selected.collect { refreshCart() }
                }
                launch {
                    viewModel.grabStatusMap.collect { refreshCart() }
                }
                launch {
                    viewModel.grabAttemptInfoMap.collect { refreshCart() }
                }
                launch {
                    // Both this collector and the precheck collector set btnGrab.isEnabled, so
                    // whichever one emits last decides the button state.
                    viewModel.isGrabbing.collect { isGrabbing ->
                        binding.btnGrab.isEnabled = !isGrabbing
                        binding.btnGrab.setText(if (isGrabbing) R.string.grabbing else R.string.start_grab)
                        binding.progressGrab.visibility = if (isGrabbing) View.VISIBLE else View.GONE
                    }
                }
                launch {
                    viewModel.precheckRunning.collect { running ->
                        binding.btnPrecheck.isEnabled = !running
                        binding.btnPrecheck.text = if (running) "预检中…" else "预检开课状态"
                        if (running) {
                            // The grab button cannot be pressed during precheck. When precheck
                            // ends, it follows the current isGrabbing value again.
                            binding.btnGrab.isEnabled = false
                        } else {
                            binding.btnGrab.isEnabled = !viewModel.isGrabbing.value
                        }
                    }
                }
                launch {
                    viewModel.precheckSummary.collect { refreshCart() }
                }
                launch {
                    viewModel.grabStats.collect { stats ->
                        if (stats.total > 0) {
                            binding.tvStats.visibility = View.VISIBLE
                            binding.tvStats.text = getString(
                                R.string.grab_stats_format,
                                stats.total, stats.success, stats.fail, stats.pending
                            )
                        } else {
                            binding.tvStats.visibility = View.GONE
                        }
                        val currentStatuses = viewModel.grabStatusMap.value
                        val infoMap = viewModel.grabAttemptInfoMap.value
                        // A failed course counts as retryable unless its attempt info has
                        // retryable set to false. For example, FAIL with no info entry counts, but
                        // FAIL with retryable=false does not. This check runs only when grabStats
                        // emits.
                        val hasRetryable = currentStatuses.any { (id, status) ->
                            status == GrabStatus.FAIL && infoMap[id]?.retryable != false
                        }
                        binding.btnRetry.visibility =
                            if (hasRetryable && !viewModel.isGrabbing.value) View.VISIBLE else View.GONE
                    }
                }
            }
        }
    }

    /**
     * The adapter receives the status and info maps together with the course list, so each row is
     * drawn against one consistent snapshot.
     */
    private fun refreshCart() {
        val courses = viewModel.getCartCourses()
        val statuses = viewModel.grabStatusMap.value
        val infoMap = viewModel.grabAttemptInfoMap.value
        adapter.submitList(courses, statuses, infoMap)
        binding.emptyCartState.visibility =
            if (courses.isEmpty()) View.VISIBLE else View.GONE
        binding.rvCart.visibility = if (courses.isEmpty()) View.GONE else View.VISIBLE

        // For example, credits of 3, 2.5 and 3.5 sum to 9.0 and display as "9", while 3 and 2.5
        // display as "5.5".
        val totalCredits = courses.sumOf { it.credits.toDouble() }
        // Whole credit totals are shown without a fractional part
        val creditText = if (totalCredits == totalCredits.toLong().toDouble()) {
            totalCredits.toLong().toString()
        } else {
            totalCredits.toString()
        }
        val readiness = viewModel.grabReadinessText()
        val precheckSummary = viewModel.precheckSummary.value
        binding.tvCartSummary.text = buildString {
            append(getString(R.string.cart_summary_format, courses.size, creditText))
            append("\n").append(readiness)
            // The precheck line is added only when the summary is not blank, so the summary stays
            // at two lines until a precheck has reported something.
            if (precheckSummary.isNotBlank()) {
                append("\n").append(precheckSummary)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference lets the view tree be released while the fragment itself stays
        // alive.
        _binding = null
    }
}
