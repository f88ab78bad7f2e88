/*
 * Shows a bottom sheet grid with one cell per term week, six to a row, for picking a week.
 * newInstance stores the preselected week in the arguments, and onViewCreated reads it along with
 * the current week to build the cells. A tapped cell reports its week to the parent fragment if
 * that fragment implements Host, then closes the sheet.
 */
package com.peldalia.qiangke.ui.courses

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.peldalia.qiangke.R
import com.peldalia.qiangke.util.SemesterCalendar
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** 选择周的底部弹窗。点击某周后通过 [Host.onWeekPicked] 回调，自身随即关闭。 */
class WeekPickerSheet : BottomSheetDialogFragment() {

    /** 宿主 Fragment 实现，接收用户选中的周次。 */
    interface Host {
        fun onWeekPicked(week: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ThemeOverlay_QiangKe_BottomSheet)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_week_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Falls back to week 1 when the argument is missing, as when the sheet is created without
        // newInstance.
        val selected = requireArguments().getInt(ARG_SELECTED, 1)
        // When there is no current week the value is -1, which no cell from 1 upward matches, so
        // no cell gets the current-week label or outline.
        val current = SemesterCalendar.currentWeek() ?: -1
        val grid = view.findViewById<GridLayout>(R.id.grid_week_picker)
        for (w in 1..SemesterCalendar.termWeeks()) {
            grid.addView(weekCell(w, selected, current))
        }
    }

    /** 第 week 周的圆角文字单元，配到网格的对应行列。 */
    private fun weekCell(week: Int, selected: Int, current: Int): View {
        // A week can be both selected and current; it then gets the filled selected look and the
        // label but no outline.
        val isSelected = week == selected
        val isCurrent = week == current
        val ctx = requireContext()
        val dp = resources.displayMetrics.density
        val cell = TextView(ctx).apply {
            gravity = Gravity.CENTER
            text = if (isCurrent) "$week\n本周" else week.toString()
            setTextSize(if (isCurrent) 12f else 14f)
            setLineHeight((17 * dp).toInt())
            setTextColor(if (isSelected) Color.WHITE
            else ContextCompat.getColor(ctx, R.color.text_primary))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12 * dp
                setColor(ContextCompat.getColor(ctx, if (isSelected) R.color.brand_500 else R.color.surface_card))
                if (isCurrent && !isSelected) setStroke((1.5 * dp).toInt(), ContextCompat.getColor(ctx, R.color.brand_500))
            }
        }
        val margin = (6 * dp).toInt()
        // Cell width splits the screen width, minus 20dp on each side, into six columns: at 1080px
        // and density 3, sw is 960, margin is 18 and width is 160 - 36 = 124px.
        val sw = cell.resources.displayMetrics.widthPixels - (20 * dp).toInt() * 2
        cell.layoutParams = GridLayout.LayoutParams().apply {
            width = (sw / 6f - margin * 2).toInt(); height = (52 * dp).toInt()
            setMargins(margin, margin, margin, margin)
            // Week 8 lands at column 7 % 6 = 1 and row 7 / 6 = 1, which is the second cell of the
            // second row.
            columnSpec = GridLayout.spec((week - 1) % 6, 1, GridLayout.CENTER)
            rowSpec = GridLayout.spec((week - 1) / 6, 1, GridLayout.CENTER)
        }
        // If the parent fragment is not a Host the pick is dropped, but the sheet still closes.
        cell.setOnClickListener {
            (parentFragment as? Host)?.onWeekPicked(week)
            dismiss()
        }
        return cell
    }

    companion object {
        private const val ARG_SELECTED = "arg_selected"

        fun newInstance(selected: Int): WeekPickerSheet =
            WeekPickerSheet().apply { arguments = bundleOf(ARG_SELECTED to selected) }
    }
}
