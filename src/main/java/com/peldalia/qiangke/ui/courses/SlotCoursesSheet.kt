/*
 * Shows a bottom sheet listing the courses that fall in one weekday and period range, optionally
 * limited to a set of weeks. newInstance packs these values into the fragment arguments.
 * onViewCreated reads them back, builds the list UI and then collects four CourseRepository flows
 * combined into one. Each time any of the flows emits, SlotResolver rebuilds the whole item list,
 * and the adapter, count line and empty state are all refreshed from that list.
 */
package com.peldalia.qiangke.ui.courses

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.util.WeekSegments
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class SlotCoursesSheet : BottomSheetDialogFragment() {

    companion object {
        private const val ARG_DAY   = "arg_day"
        private const val ARG_START = "arg_start"
        private const val ARG_END   = "arg_end"
        private const val ARG_WEEKS = "arg_weeks"
        /**
         * Indexed with day - 1, so day must be 1 (周一) through 7 (周日).
         */
        private val DAYS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

        /**
         * weeks is stored as a comma-joined string, for example {3, 5} becomes "3,5". A null set
         * stores null, which means no week filter.
         */
        fun newInstance(day: Int, pStart: Int, pEnd: Int, weeks: Set<Int>? = null) =
            SlotCoursesSheet().apply {
                arguments = bundleOf(
                    ARG_DAY to day,
                    ARG_START to pStart,
                    ARG_END to pEnd,
                    ARG_WEEKS to weeks?.joinToString(","),
                )
            }
    }

    /**
     * These fields are assigned in onViewCreated before collection starts, and the collector reads
     * them.
     */
    private lateinit var adapter: SlotCourseAdapter
    private lateinit var tvCount: TextView
    private lateinit var rv: RecyclerView
    private lateinit var empty: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.bottom_sheet_slot_courses, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val day = requireArguments().getInt(ARG_DAY)
        val pStart = requireArguments().getInt(ARG_START)
        val pEnd = requireArguments().getInt(ARG_END)
        val weeksArg = requireArguments().getString(ARG_WEEKS)
        // Parts that are not numbers are dropped, and an empty result becomes null, so "" or "a"
        // behave the same as passing no weeks.
        val weeks: Set<Int>? = weeksArg?.split(",")
            ?.mapNotNull { it.toIntOrNull() }?.toSet()?.takeIf { it.isNotEmpty() }

        view.findViewById<TextView>(R.id.tv_slot_title).text =
            "${DAYS[day - 1]} 第${pStart}-${pEnd}节"
        val tvWeek = view.findViewById<TextView>(R.id.tv_slot_week)
        // The week label is shown only when a filter exists; otherwise it keeps the visibility set
        // in the layout.
        if (weeks != null) {
            tvWeek.visibility = View.VISIBLE
            tvWeek.text = WeekSegments.labelForWeeks(weeks)
        }
        tvCount = view.findViewById(R.id.tv_slot_count)
        rv = view.findViewById(R.id.rv_slot_courses)
        empty = view.findViewById(R.id.empty_slot_state)
        rv.layoutManager = LinearLayoutManager(requireContext())

        // onAdd toggles selection by course id, and onRemove takes the course out of the cart.
        // onOpen passes the whole course object as the "course" extra.
        adapter = SlotCourseAdapter(
            onAdd = { CourseRepository.toggleSelect(it.course.id) },
            onRemove = { CourseRepository.removeFromCart(it.course.id) },
            onOpen = {
                startActivity(
                    Intent(requireContext(), CourseDetailActivity::class.java)
                        .putExtra("course", it.course)
                )
            },
            // 退课/换课在「选课调度中台」操作，这里不显示那两个按钮。
            allowDropReplace = false
        )
        rv.adapter = adapter

        view.findViewById<View>(R.id.btn_close_slot).setOnClickListener { dismiss() }

        // Scoped to the view lifecycle, so collection stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // combine emits only after all four flows have produced a value. After that, any
            // change re-runs resolve with the latest value from each flow.
            combine(
                CourseRepository.courses,
                CourseRepository.grabStatusMap,
                CourseRepository.myTimetable,
                CourseRepository.selected
            ) { courses, statusMap, timetable, selected ->
                SlotResolver.resolve(day, pStart, pEnd, courses, statusMap, timetable, selected, weeks)
            }
                .collect { items ->
                    adapter.submit(items)
                    // Timetable courses take priority over the cart count; with 5 items of which 2
                    // are mine, the text reads "你的课 2 门 · 可选 3 门 …".
                    val mine = items.count { it.fromTimetable }
                    val inCart = items.count { it.inCart }
                    tvCount.text = when {
                        mine > 0 -> "你的课 ${mine} 门 · 可选 ${items.size - mine} 门 · 退课/换课请在「选课调度中台」操作"
                        inCart > 0 -> "共 ${items.size} 门 · 已在选课车 $inCart 门"
                        else -> "共 ${items.size} 门"
                    }
                    // The list and the empty-state view are always toggled opposite each other.
                    rv.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
                    empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }
        }
    }
}
