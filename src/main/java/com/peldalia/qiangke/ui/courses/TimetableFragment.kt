/*
 * Shows a weekly timetable grid: a header row of weekday names and dates, then one row per
 * two-period block with one cell per visible day. onViewCreated seeds state from
 * CourseRepository's current values, wires the week navigation and weekend toggle, builds the
 * grid, then collects the combined repository flows so each change recolors the existing cells.
 * buildGrid recreates all views and fills cellBindings keyed by (day, period index).
 * refreshGridColors walks that map, resolves each slot's courses for the selected week, and
 * styleCell paints only owned or in-cart courses.
 */
package com.peldalia.qiangke.ui.courses

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.data.model.MyCourse
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.databinding.ItemTimetableCellBinding
import com.peldalia.qiangke.databinding.ItemTimetableDayBinding
import com.peldalia.qiangke.databinding.ItemTimetablePeriodBinding
import com.peldalia.qiangke.ui.grab.UnlockPrompt
import com.peldalia.qiangke.util.SemesterCalendar
import java.time.LocalDate
import java.util.Calendar
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 课表：顶部周切换 + 周末开关，表头（月份 + 星期/日期），下方五个大节行，每行按天排列格子。
 */
class TimetableFragment : Fragment(), WeekPickerSheet.Host {

    private lateinit var grid: LinearLayout
    private lateinit var chipWeekend: TextView
    private lateinit var tvWeek: TextView
    private lateinit var btnWeekPrev: TextView
    private lateinit var btnWeekNext: TextView
    private lateinit var btnJumpToday: TextView

    /**
     * Keyed by (day 1..7, index into PERIODS), filled row by row in build order; cleared and
     * refilled on every buildGrid, so refreshGridColors only touches cells currently in the grid.
     */
    private val cellBindings = LinkedHashMap<Pair<Int, Int>, ItemTimetableCellBinding>()

    /**
     * These four snapshots are seeded in onViewCreated and overwritten by the combine collector;
     * refreshGridColors reads them to resolve each slot.
     */
    private var allCourses: List<Course> = emptyList()
    private var statusMap: Map<String, GrabStatus> = emptyMap()
    private var myTimetable: List<MyCourse> = emptyList()
    private var selectedIds: Set<String> = emptySet()

    /**
     * Evaluated when the fragment is constructed; falls back to week 1 when
     * SemesterCalendar.currentWeek() returns null.
     */
    private var selectedWeek: Int = SemesterCalendar.currentWeek() ?: 1
    private var showWeekend: Boolean = false
    /**
     * -1 in both fields means no cell is selected; set by a cell tap and reset whenever the week
     * changes.
     */
    private var selectedDay: Int = -1
    private var selectedPeriodIdx: Int = -1

    /** 周选择弹层回调。 */
    override fun onWeekPicked(week: Int) {
        selectedWeek = week
        // The selection belongs to the old week, so it is cleared before rebuilding; the grid is
        // rebuilt rather than recolored because header dates and the today highlight depend on the
        // week.
        selectedDay = -1
        selectedPeriodIdx = -1
        updateWeekLabel()
        updateJumpButtons()
        buildGrid()
    }

    // ── 上一周 / 下一周 / 回到本周 ─────────────────────────
    private fun goToWeek(week: Int) {
        // Clamped to the same 1..30 bounds used by updateJumpButtons; e.g. pressing previous at
        // week 1 asks for 0, clamps to 1, equals selectedWeek and returns without rebuilding.
        val w = week.coerceIn(1, 30)
        if (w == selectedWeek) return
        onWeekPicked(w)
    }

    private fun updateJumpButtons() {
        val current = SemesterCalendar.currentWeek()
        btnWeekPrev.isEnabled = selectedWeek > 1
        btnWeekPrev.alpha = if (selectedWeek > 1) 1f else 0.4f
        btnWeekNext.isEnabled = selectedWeek < 30
        btnWeekNext.alpha = if (selectedWeek < 30) 1f else 0.4f
        // Only dimmed, not disabled, when already on the current week; a tap then reaches
        // goToWeek, which returns early.
        btnJumpToday.alpha = if (current != null && selectedWeek == current) 0.45f else 1f
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_timetable, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        grid = view.findViewById(R.id.grid_timetable)
        chipWeekend = view.findViewById(R.id.chip_weekend)
        tvWeek = view.findViewById(R.id.tv_timetable_week)
        btnWeekPrev = view.findViewById(R.id.btn_week_prev)
        btnWeekNext = view.findViewById(R.id.btn_week_next)
        btnJumpToday = view.findViewById(R.id.btn_jump_today)

        // Read synchronously so the first buildGrid already has data before the collector below
        // delivers anything.
        allCourses = CourseRepository.courses.value
        statusMap = CourseRepository.grabStatusMap.value
        myTimetable = CourseRepository.myTimetable.value
        selectedIds = CourseRepository.selected.value

        chipWeekend.setOnClickListener {
            showWeekend = !showWeekend
            updateWeekendChip()
            buildGrid()
        }
        // 最小宽度 >= 600dp 的平板默认显示周末；用户可点周末胶囊随时切换。
        if (resources.configuration.smallestScreenWidthDp >= 600) {
            showWeekend = true
        }
        // 点周标签弹出周选择；左右箭头切换上/下一周，回到本周按钮跳回当前周。
        tvWeek.setOnClickListener {
            WeekPickerSheet.newInstance(selectedWeek)
                .show(childFragmentManager, "week_picker")
        }
        btnWeekPrev.setOnClickListener { goToWeek(selectedWeek - 1) }
        btnWeekNext.setOnClickListener { goToWeek(selectedWeek + 1) }
        btnJumpToday.setOnClickListener {
            // Does nothing when the semester calendar has no current week.
            SemesterCalendar.currentWeek()?.let { goToWeek(it) }
        }

        // The chip, label and button states are set first; buildGrid then builds the rows and
        // colors the cells.
        updateWeekendChip()
        updateWeekLabel()
        updateJumpButtons()
        buildGrid()

        // 抢课状态 / 课表 / 已选 / 课程变化时刷新格子配色
        lifecycleScope.launch {
            // combine emits once all four flows have a value and again on any change; the lambda's
            // work is its side effects, so collect ignores the result. Only colors are refreshed
            // here, so the day columns and rows stay as built.
            combine(
                CourseRepository.grabStatusMap,
                CourseRepository.myTimetable,
                CourseRepository.selected,
                CourseRepository.courses
            ) { statuses, timetable, selected, courses ->
                statusMap = statuses
                myTimetable = timetable
                selectedIds = selected
                allCourses = courses
                refreshGridColors()
            }.collect {}
        }
    }

    private fun updateWeekLabel() {
        // Returns early when the fragment has no view, since tvWeek is only assigned in
        // onViewCreated.
        if (view == null) return
        tvWeek.text = "第 $selectedWeek 周 ▾"
    }

    private fun isCurrentWeek(): Boolean {
        val current = SemesterCalendar.currentWeek()
        // A null current week becomes -1 so the comparison is a plain Int check.
        return selectedWeek == (current ?: -1)
    }

    private fun updateWeekendChip() {
        chipWeekend.background = ContextCompat.getDrawable(
            requireContext(),
            if (showWeekend) R.drawable.bg_neumorphic_btn_inset else R.drawable.bg_neumorphic_btn_convex
        )
        chipWeekend.setTextColor(ContextCompat.getColor(requireContext(),
            if (showWeekend) R.color.brand_600 else R.color.text_secondary))
    }

    /**
     * Days are numbered Monday = 1 through Sunday = 7, matching DAY_LABELS[d - 1] and the offset
     * in weekDateOf.
     */
    private fun dayList(): List<Int> = if (showWeekend) (1..7).toList() else (1..5).toList()

    private fun buildGrid() {
        // Views and bindings are cleared together so the map never holds cells that are no longer
        // displayed.
        grid.removeAllViews()
        cellBindings.clear()
        grid.addView(buildHeaderRow())
        PERIODS.forEachIndexed { rowIdx, period ->
            grid.addView(buildRow(rowIdx, period))
        }
        refreshGridColors()
    }

    private fun buildHeaderRow(): View {
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val corner = TextView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(dp(30), ViewGroup.LayoutParams.WRAP_CONTENT)
            // Month of the selected week's first day; without a week start it uses today's month,
            // adding 1 because Calendar.MONTH counts from zero.
            text = "${weekStart()?.monthValue ?: Calendar.getInstance().get(Calendar.MONTH) + 1}月"
            textSize = 9f
            setTextColor(color(R.color.text_muted))
        }
        row.addView(corner)
        val current = isCurrentWeek()
        val todayIdx = todayIndex()
        for (d in dayList()) {
            val item = ItemTimetableDayBinding.inflate(layoutInflater, row, false)
            item.dayLabel.text = DAY_LABELS[d - 1]
            // Two-digit day of month, e.g. 5 becomes "05"; blank when the week start is unknown.
            item.dayDate.text = weekDateOf(d)?.let { "%02d".format(it.dayOfMonth) } ?: ""
            // 本周今天列：高亮背景 + 显示小圆点
            if (current && d == todayIdx) {
                item.root.background = ContextCompat.getDrawable(
                    requireContext(), R.drawable.bg_today_soft)
                item.dayDot.isVisible = true
            }
            row.addView(item.root)
        }
        return row
    }

    private fun buildRow(periodIdx: Int, period: IntRange): View {
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            // Zero height with weight 1 lets the five period rows share the grid's remaining
            // height equally.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            ).also { it.topMargin = dp(4) }
        }
        val rowItem = ItemTimetablePeriodBinding.inflate(layoutInflater, row, false)
        // E.g. row index 2 holds 5..6, shown as "5-6" with start time PERIOD_TIMES[2] "14:00".
        rowItem.periodLabel.text = "${period.first}-${period.last}"
        rowItem.periodTime.text = PERIOD_TIMES[periodIdx]
        row.addView(rowItem.root)
        for (d in dayList()) {
            val cell = ItemTimetableCellBinding.inflate(layoutInflater, row, false)
            // Zero width with weight 1 splits the row's remaining width equally among the day
            // cells after the period label.
            cell.root.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            cell.root.setOnClickListener {
                // 点格子需先解锁，之后选中该格并弹出该时段的课程。
                UnlockPrompt.requireUnlocked(requireContext()) {
                    // d and periodIdx are captured per cell, so each listener remembers its own
                    // slot.
                    selectedDay = d
                    selectedPeriodIdx = periodIdx
                    refreshGridColors()
                    // The sheet gets the block's first and last period and only the selected week,
                    // the same week set used for coloring.
                    SlotCoursesSheet.newInstance(d, period.first, period.last, setOf(selectedWeek))
                        .show(childFragmentManager, "slot")
                }
            }
            // E.g. the Wednesday cell in the third row is stored under (3, 2).
            cellBindings[d to periodIdx] = cell
            row.addView(cell.root)
        }
        return row
    }

    // ── 格子渲染 ──────────────────────────────────────

    private fun refreshGridColors() {
        // The flow collector can fire while the fragment is not attached; resources and contexts
        // used below need it attached.
        if (!isAdded) return
        for ((pos, b) in cellBindings) {
            val (day, periodIdx) = pos
            val period = PERIODS[periodIdx]
            val items = SlotResolver
                .resolve(day, period.first, period.last, allCourses, statusMap,
                    myTimetable, selectedIds, setOf(selectedWeek))
                .filter { it.mine || it.inCart }
            styleCell(b, items, isSelected = day == selectedDay && periodIdx == selectedPeriodIdx)
        }
    }

    private fun styleCell(b: ItemTimetableCellBinding, items: List<SlotItem>, isSelected: Boolean) {
        val ctx = b.root.context
        val top = items.firstOrNull()

        // The drawable is cached in the view's tag and reused on every recolor; its corner radius
        // is 8dp scaled by display density.
        val frame = b.root.tag as? GradientDrawable ?: GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = resources.displayMetrics.density * 8f
            b.root.tag = this
        }
        // Cells are recolored in place, so an empty slot must clear the fill, stroke and texts
        // left from an earlier course.
        if (top == null) {
            frame.setColor(Color.TRANSPARENT)
            frame.setStroke(0, Color.TRANSPARENT)
            b.root.background = frame
            b.cellName.text = ""
            b.cellRoom.text = ""
            b.cellMore.isVisible = false
            return
        }
        // Colors come from paletteOf on the top course's name: bg fills the cell, fg colors the
        // name, bar colors the room line.
        val p = paletteOf(top.course.name)
        frame.setColor(ContextCompat.getColor(ctx, p.bg))
        // 选中的格子加 2dp 主题色描边，未选中时描边与底色相同。
        frame.setStroke(
            if (isSelected) dp(2) else 0,
            ContextCompat.getColor(
                ctx, if (isSelected) R.color.brand_500 else p.bg,
            ),
        )
        b.root.background = frame

        b.cellName.setText(shortCourseName(top.course.name))
        b.cellName.setTextColor(ContextCompat.getColor(ctx, p.fg))
        val sub = top.course.location
        // Falls back to the campus when the location is blank.
        b.cellRoom.text = if (sub.isBlank()) top.course.campus else sub
        b.cellRoom.setTextColor(ContextCompat.getColor(ctx, p.bar))

        if (items.size > 1) {
            b.cellMore.isVisible = true
            // Counts the hidden courses, e.g. three matching items show "+2".
            b.cellMore.text = "+${items.size - 1}"
        } else {
            b.cellMore.isVisible = false
        }
    }

    private fun weekStart(): LocalDate? = SemesterCalendar.weekStartDate(selectedWeek)

    /**
     * Day 1 is the week start itself; day 7 adds six days; null when the semester calendar has no
     * start for the week.
     */
    private fun weekDateOf(day: Int): LocalDate? = weekStart()?.plusDays((day - 1).toLong())

    private fun todayIndex(): Int = SemesterCalendar.dayOfWeek()

    /**
     * Truncates toward zero, e.g. 4dp at density 2.75 gives 11px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun color(res: Int): Int = ContextCompat.getColor(requireContext(), res)

    companion object {
        // Indexed by day - 1, Monday first.
        private val DAY_LABELS = listOf("一", "二", "三", "四", "五", "六", "日")

        /** 5 个大节。 */
        private val PERIODS = listOf(1..2, 3..4, 5..6, 7..8, 9..10)

        /** 每节次的开始时间（与 1-2/3-4/5-6/7-8/9-10 对齐）。 */
        private val PERIOD_TIMES = listOf("8:00", "10:00", "14:00", "16:00", "19:00")
    }
}
