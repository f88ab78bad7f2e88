/*
 * Refreshes the detail sheet from a newly fetched Course, reusing the adapter's formatters and
 * substituting placeholder text when a formatted value is blank.
 */
package com.peldalia.qiangke.ui.courses

import android.view.View
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.databinding.BottomSheetCourseDetailBinding

/**
 * 详情返回时原地更新底部面板上的 schedule/location/capacity 三行。
 */
internal class CourseDetailSheetUpdater(
    private val b: BottomSheetCourseDetailBinding,
) : (Course) -> Unit {
    override fun invoke(fresh: Course) {
        b.tvDetailSchedule.text =
            CourseAdapter.fmtSchedule(fresh.schedule).ifBlank { "暂无上课时间" }
        b.tvDetailLocation.text =
            CourseAdapter.fmtLocation(fresh.location, fresh.campus).ifBlank { "暂无上课地点" }
        // 余量未知时只显示容量、进度条 gone
        if (fresh.capacity > 0) {
            // Reached only for positive capacity; otherwise the card keeps its previous visibility
            // and text.
            b.cardCapacity.visibility = View.VISIBLE
            b.progressDetail.visibility =
                if (fresh.hasKnownSeats) View.VISIBLE else View.GONE
            // capacityPercent is scaled as a 0–1 fraction: 0.375 gives 37, and out-of-range
            // results clamp to 0 or 100.
            b.progressDetail.progress = (fresh.capacityPercent * 100).toInt().coerceIn(0, 100)
            b.tvDetailCapacity.text =
                if (fresh.hasKnownSeats) "剩余 ${fresh.availableSeats} / ${fresh.capacity}"
                else "容量 ${fresh.capacity} 人"
        }
    }
}
