/*
 * Shows a bottom sheet for one weekday and period range, listing the courses that SlotResolver
 * places in that slot along with seat totals. newInstance stores the day and period range as
 * arguments, and onViewCreated reads them back. It then combines four CourseRepository flows,
 * resolves them into SlotItem rows and rebuilds the list on every emission while the view
 * lifecycle lasts. Row callbacks do one of three things: change the cart through CourseRepository,
 * pass drop and replace confirmations to SlotActions, or open search via CourseFocusBus and then
 * close both the sheet and its host activity.
 */
package com.peldalia.qiangke.ui.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.databinding.ItemSlotCourseBinding
import com.peldalia.qiangke.ui.courses.CourseFocusBus
import com.peldalia.qiangke.ui.courses.SlotActions
import com.peldalia.qiangke.ui.courses.SlotCourseAdapter
import com.peldalia.qiangke.ui.courses.SlotItem
import com.peldalia.qiangke.ui.courses.SlotResolver
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

/**
 * 管理端单时段 BottomSheet
 *
 * 列出该时段所有排课课程及余量，行内的加入/转课/退课操作
 * 通过 [SlotActions] 处理，行渲染复用 [SlotCourseAdapter.bindRow]。
 */
class AdminSlotSheet : BottomSheetDialogFragment() {

    /**
     * Built from this fragment; fill hands it each new list through updateItems before binding
     * rows, so the onDrop and onReplace callbacks work alongside the items of the latest emission.
     */
    private val actions = SlotActions(this)

    companion object {
        private const val ARG_DAY = "arg_day"
        private const val ARG_START = "arg_start"
        private const val ARG_END = "arg_end"

        // Indexed by day minus one, so day 1 maps to the first label; any day outside 1..7 falls
        // back to "周" followed by the raw number.
        private val DAYS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

        fun newInstance(day: Int, pStart: Int, pEnd: Int): AdminSlotSheet =
            AdminSlotSheet().apply {
                arguments = bundleOf(ARG_DAY to day, ARG_START to pStart, ARG_END to pEnd)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_admin_slot, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val day = requireArguments().getInt(ARG_DAY)
        val start = requireArguments().getInt(ARG_START)
        val end = requireArguments().getInt(ARG_END)

        val tvTitle = view.findViewById<TextView>(R.id.tv_admin_sheet_title)
        val tvSub = view.findViewById<TextView>(R.id.tv_admin_sheet_sub)
        val containerCourses = view.findViewById<LinearLayout>(R.id.layout_admin_slot_courses)

        // Example: day 3, start 5, end 6 gives the third label with periods 5-6, while day 9 gives
        // "周9" because getOrElse finds no entry.
        tvTitle.text = "${DAYS.getOrElse(day - 1) { "周$day" }} 第${start}-${end}节"

        fun resolveCurrent(): List<SlotItem> = SlotResolver.resolve(
            day, start, end,
            CourseRepository.courses.value,
            CourseRepository.grabStatusMap.value,
            CourseRepository.myTimetable.value,
            CourseRepository.selected.value,
            null,
        )

        fun fill(list: List<SlotItem>) {
            actions.updateItems(list)
            val mine = list.count { it.fromTimetable }
            // Courses with capacity 0 or less are left out of both totals, and the total suffix is
            // omitted when none remain; capacities 30 and 0, with 5 seats free in the first, give
            // 5/30.
            val quotable = list.filter { it.course.capacity > 0 }
            val totCap = quotable.sumOf { it.course.capacity }
            val totAvail = quotable.sumOf { it.course.availableSeats }

            tvSub.text = buildString {
                if (mine > 0) append("你的课 ${mine} 门 · ")
                append("共 ${list.size} 门")
                if (quotable.isNotEmpty()) append(" · 总余量 $totAvail/$totCap")
            }

            // Clearing all child views first stops repeated emissions from stacking duplicate
            // rows.
            containerCourses.removeAllViews()
            if (list.isEmpty()) {
                val tv = TextView(requireContext()).apply {
                    text = "该时段暂无排课课程"
                    textSize = 12f
                    setPadding(0, dp(12), 0, dp(12))
                }
                containerCourses.addView(tv)
                return
            }
            // Row limit: six rows when none of the courses come from the timetable, otherwise six
            // plus that count, so 2 timetable courses allow 8 rows.
            val take = if (mine > 0) (mine + 6) else 6
            val showCharge = mine > 0
            list.take(take).forEach { item ->
                val rb = ItemSlotCourseBinding.inflate(layoutInflater, containerCourses, false)
                // onOpen focuses search on this course, then dismisses the sheet and finishes the
                // host activity; add and remove change the selection directly in the repository.
                SlotCourseAdapter.bindRow(
                    rb, item, slotHasMine = showCharge,
                    onAdd = { CourseRepository.toggleSelect(it.course.id) },
                    onRemove = { CourseRepository.removeFromCart(it.course.id) },
                    onOpen = {
                        CourseFocusBus.openSearch(it.course)
                        dismiss()
                        requireActivity().finish()
                    },
                    onDrop = { actions.confirmDrop(it) },
                    onReplace = { actions.confirmReplace(it) },
                )
                containerCourses.addView(rb.root)
            }
        }

        // Collection is tied to the view lifecycle, so it stops when the view is destroyed;
        // combine emits once every flow has a value and again whenever any of them changes.
        viewLifecycleOwner.lifecycleScope.launch {
            combine(
                CourseRepository.courses,
                CourseRepository.grabStatusMap,
                CourseRepository.myTimetable,
                CourseRepository.selected,
            ) { all, statusMap, timetable, selected ->
                SlotResolver.resolve(day, start, end, all, statusMap, timetable, selected, null)
            }.collect { fill(it) }
        }

        // 关闭按钮
        view.findViewById<View>(R.id.btn_admin_sheet_close).setOnClickListener { dismiss() }

        // 限流按钮：跳转到搜索页并关闭当前页面
        view.findViewById<View>(R.id.btn_action_throttle).setOnClickListener {
            CourseFocusBus.openSearch()
            dismiss()
            requireActivity().finish()
        }
        // 扩容按钮：从服务端重新加载课程余量
        view.findViewById<View>(R.id.btn_action_expand).setOnClickListener {
            // The placeholder stays until the next combined emission reaches fill, which
            // overwrites tvSub.
            tvSub.text = "正在刷新课程余量…"
            CourseRepository.loadCoursesFromServer()
        }
    }

    /**
     * Converts dp to pixels by multiplying by the display density and truncating; 12 at density
     * 2.75 gives 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
