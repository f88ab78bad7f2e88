/*
 * Binds a list of courses into selectable cards in a RecyclerView. submitList swaps in the
 * courses, the selected ids and the grab statuses together, and uses DiffUtil so that only rows
 * that changed are notified. onBindViewHolder looks up the selection and status for each row by
 * course id and hands them to the view holder's bind, which sets every text, color and visibility
 * on the card. Card and checkbox clicks go back to the caller through the two constructor lambdas.
 * The companion helpers clean the raw schedule and location strings.
 */
package com.peldalia.qiangke.ui.courses

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.data.model.OpenState
import com.peldalia.qiangke.data.model.Priority
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.databinding.ItemCourseBinding
import com.peldalia.qiangke.ui.rating.RatingListActivity

/**
 * 课程列表适配器。
 *
 * 用 cbSelect 复选框标记各课程是否加入志愿篮；卡片布局：
 * - 左侧色条跟随优先级颜色
 * - 抢课状态徽章（仅在抢课中或已有结果时显示）
 */
class CourseAdapter(
    private val onCardClick: (Course) -> Unit,
    private val onCheckboxClick: (Course) -> Unit,
) : RecyclerView.Adapter<CourseAdapter.CourseViewHolder>() {

    /**
     * Indexed by adapter position, so it must stay in step with the notifications DiffUtil
     * dispatches.
     */
    private var items: List<Course> = emptyList()
    /**
     * Holds course ids; a row counts as selected when its course.id is in this set.
     */
    private var selected: Set<String> = emptySet()
    /**
     * Keyed by course id; a missing entry binds as a null status, which hides the badge just like
     * IDLE.
     */
    private var statusMap: Map<String, GrabStatus> = emptyMap()
    /**
     * Only read inside bind for the schedule placeholder; setting it notifies nothing, so visible
     * rows change only after they are rebound.
     */
    var loading: Boolean = false

    // ──────────────────────────────────────────────
    // Public API
    // ──────────────────────────────────────────────

    fun submitList(
        courses: List<Course>,
        sel: Set<String>,
        statuses: Map<String, GrabStatus>,
    ) {
        // The old references are kept before the fields are reassigned so the diff callbacks can
        // compare old with new. The fields are set before dispatchUpdatesTo because the dispatched
        // notifications can trigger binds that read them.
        val oldItems = items
        val oldSelected = selected
        val oldStatuses = statusMap
        items = courses
        selected = sel
        statusMap = statuses
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = courses.size
            // Identity is by id, so a course that keeps its id but changes fields is a content
            // change, not a remove plus insert.
            override fun areItemsTheSame(oldPos: Int, newPos: Int) =
                oldItems[oldPos].id == courses[newPos].id
            // A row also counts as changed when only its selection or grab status differs. For
            // example, ticking one course changes only `id in sel` for that id, so only that row
            // is rebound even though the Course objects are equal.
            override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
                val o = oldItems[oldPos]; val n = courses[newPos]
                return o == n
                    && (o.id in oldSelected) == (n.id in sel)
                    && oldStatuses[o.id] == statuses[n.id]
            }
        }).dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val binding = ItemCourseBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CourseViewHolder(binding)
    }

    override fun onBindViewHolder(holder: CourseViewHolder, position: Int) {
        val course = items[position]
        holder.bind(
            course,
            isSelected = course.id in selected,
            status = statusMap[course.id],
        )
    }

    override fun getItemCount() = items.size

    /**
     * The setter uses GONE rather than INVISIBLE, so hidden views take no space in the card.
     */
    private var View.isVisibleCompat: Boolean
        get() = visibility == View.VISIBLE
        set(value) {
            visibility = if (value) View.VISIBLE else View.GONE
        }

    // ──────────────────────────────────────────────
    // ViewHolder
    // ──────────────────────────────────────────────

    inner class CourseViewHolder(private val b: ItemCourseBinding) :
        RecyclerView.ViewHolder(b.root) {

        /**
         * Holders are recycled, so every branch below sets each view's text and visibility;
         * skipping one would leave a value from the previous course showing.
         */
        fun bind(course: Course, isSelected: Boolean, status: GrabStatus?) {
            val ctx = b.root.context

            // 课程基本信息
            b.tvCourseName.text = course.name
            b.tvTeacher.text = course.teacher.ifBlank { "教师待定" }
            // Whole credit values drop the decimal: 3.0 shows as "3 学分", while 2.5 stays "2.5 学分".
            b.tvCredits.text = "${if (course.credits % 1f == 0f) course.credits.toInt() else course.credits} 学分"
            b.tvCourseCode.text = course.courseCode.ifBlank { "-" }
            // 上课时间按教务格式清洗后常驻展示，无数据时按开课/加载状态给出提示。
            val scheduleText = fmtSchedule(course.schedule)
            b.tvSchedule.isVisibleCompat = true
            // Branch order matters: a cleaned schedule always wins, then NOT_SCHEDULED, then the
            // loading flag, and otherwise the card tells the user to tap it.
            b.tvSchedule.text = when {
                scheduleText.isNotBlank() -> "时间：$scheduleText"
                course.openState == OpenState.NOT_SCHEDULED -> "时间：暂无排课信息"
                loading -> "时间：加载中，稍后自动补全"
                else -> "时间：点开卡片可加载"
            }
            val locationText = fmtLocation(course.location, course.campus)

            // Both visibility and text are reset, so a recycled card never keeps an older
            // location.
            b.tvLocation.isVisibleCompat = locationText.isNotBlank()
            b.tvLocation.text = if (locationText.isBlank()) "" else "地点：$locationText"

            // 容量与人数展示：已知余量时显示进度条，否则只显示容量或未开放原因。
            val capacityTextColor = ContextCompat.getColor(
                ctx,
                if (course.hasKnownSeats) R.color.status_fail else R.color.text_secondary,
            )
            b.tvCapacity.setTextColor(capacityTextColor)
            b.progressCapacity.progressTintList = ContextCompat.getColorStateList(
                ctx,
                if (course.hasKnownSeats) R.color.status_fail else R.color.text_muted,
            )
            // Known live seats take priority; a bare capacity comes next; otherwise the text
            // explains why no capacity is shown, based on openState.
            when {
                course.hasKnownSeats -> {
                    b.layoutCapacity.visibility = View.VISIBLE
                    b.progressCapacity.visibility = View.VISIBLE
                    // The value is scaled to 0–100, truncated and clamped. For example, 0.375
                    // gives 37, and anything above 1.0 gives 100.
                    b.progressCapacity.progress = (course.capacityPercent * 100).toInt().coerceIn(0, 100)
                    b.tvCapacity.text = if (course.isKnownFull) "已满员 · 剩余 0 / ${course.capacity}" else "剩余 ${course.availableSeats} / ${course.capacity}"
                }
                course.capacity > 0 -> {
                    // 有课程容量，但没有实时余量
                    b.layoutCapacity.visibility = View.VISIBLE
                    b.progressCapacity.visibility = View.GONE
                    b.tvCapacity.text = "容量 ${course.capacity} 人"
                }
                else -> {
                    // 尚未开放或选课池中没有此教学班，没有有效容量。
                    b.layoutCapacity.visibility = View.VISIBLE
                    b.progressCapacity.visibility = View.GONE
                    b.tvCapacity.text = if (course.openState == OpenState.POOL_ABSENT) "教务选课池查不到此教学班" else "选课暂未开放，无法获取真实余量"
                }
            }
            // The open-state label picks its text by openState: POOL_ABSENT gets one label, and
            // every other not-opened state gets the other.
            if (course.notOpened) {
                b.tvOpenState.isVisibleCompat = true
                b.tvOpenState.text = if (course.openState == OpenState.POOL_ABSENT) "暂未开课" else "暂无排课信息"
                b.tvOpenState.setBackgroundColor(ContextCompat.getColor(ctx, R.color.status_warn_bg))
                b.tvOpenState.setTextColor(ContextCompat.getColor(ctx, R.color.status_warn))
            } else {
                b.tvOpenState.isVisibleCompat = false
            }

            // 推荐原因摘要
            b.tvReason.text = course.reason
            b.tvReason.isVisibleCompat = course.reason.isNotBlank()

            // 优先级 Chip + 左侧色条同步更新
            val (priLabel, priBgRes, priTfRes) = priorityStyle(course.priority)
            b.tvPriority.text = priLabel
            b.tvPriority.backgroundTintList = ContextCompat.getColorStateList(ctx, priBgRes)
            b.tvPriority.setTextColor(ContextCompat.getColor(ctx, priTfRes))
            b.viewPriorityStripe.setBackgroundColor(ContextCompat.getColor(ctx, priTfRes))

            // 抢课状态徽章
            if (status != null && status != GrabStatus.IDLE) {
                b.chipGrabStatus.visibility = View.VISIBLE
                val (label, bgRes, textRes) = when (status) {
                    GrabStatus.PENDING -> Triple("抢课中", R.color.status_warn_bg, R.color.status_warn)
                    GrabStatus.SUCCESS -> Triple("已抢到", R.color.status_ok_bg, R.color.status_ok)
                    GrabStatus.FAIL -> Triple("失败", R.color.status_fail_bg, R.color.status_fail)
                    GrabStatus.IDLE -> Triple("", R.color.surface_card, R.color.text_secondary)
                }
                b.chipGrabStatus.text = label
                b.chipGrabStatus.setBackgroundColor(ContextCompat.getColor(ctx, bgRes))
                b.chipGrabStatus.setTextColor(ContextCompat.getColor(ctx, textRes))
            } else {
                b.chipGrabStatus.visibility = View.GONE
            }

            // 老师评分入口（受 campus.rating 开关控制）
            if (course.ratingCount > 0 && course.rating > 0f) {
                b.tvRating.visibility = View.VISIBLE
                b.tvRating.text = "老师评分 ★ %.1f · %d人".format(course.rating, course.ratingCount)

                val colors = if (course.rating >= 4.0f) {
                    R.color.status_ok_bg to R.color.status_ok
                } else {
                    R.color.status_warn_bg to R.color.status_warn
                }
                b.tvRating.setBackgroundColor(ContextCompat.getColor(ctx, colors.first))
                b.tvRating.setTextColor(ContextCompat.getColor(ctx, colors.second))

                // The campus.rating flag is checked on each click, not at bind time, so turning
                // the flag on or off takes effect without a rebind.
                b.tvRating.setOnClickListener {
                    if (ConfigRepository.isFlagOn(ctx, "campus.rating")) {
                        RatingListActivity.start(ctx, "course", course.name)
                    }
                }
            } else {
                b.tvRating.visibility = View.GONE
            }

            // 复选框：绑定选中状态
            b.cbSelect.isChecked = isSelected

            // 复选框禁用逻辑：
            // 当且仅当：（1）当前不是已抢到态；（2）课程没满 或者 用户本就选中了它（允许取消）时，才允许点击
            val canSelect = status != GrabStatus.SUCCESS && (isSelected || !course.isKnownFull)
            // Worked cases: a full course that is not selected is disabled; a full course that is
            // already selected stays enabled so it can be removed; a SUCCESS status disables the
            // box in every case.
            b.cbSelect.isEnabled = canSelect
            b.cbSelect.alpha = if (canSelect) 1f else 0.35f // 强制视觉变灰，暗示不可用

            // This listener does not change the selected set. The checked state comes from the
            // checkbox's own toggle until the caller passes a new set through submitList.
            b.cbSelect.setOnClickListener {
                if (canSelect) {
                    onCheckboxClick(course)
                } else {
                    // 点击到不可用的复选框时取消勾选并给出提示
                    b.cbSelect.isChecked = false
                    Toast.makeText(ctx, "该教学班已满员，无法加入志愿篮", Toast.LENGTH_SHORT).show()
                }
            }

            // 卡片点击回调
            b.root.setOnClickListener { onCardClick(course) }
        }
    }

    // ──────────────────────────────────────────────
    // Helpers
    // ──────────────────────────────────────────────

    private fun priorityStyle(priority: Priority): Triple<String, Int, Int> = when (priority) {
        // Returns the label, the background color and the foreground color. The foreground color
        // is reused for the left stripe, so the chip and the stripe always match.
        Priority.URGENT -> Triple("紧缺必修", R.color.priority_urgent_bg, R.color.priority_urgent_fg)
        Priority.HIGH -> Triple("强烈推荐", R.color.priority_high_bg, R.color.priority_high_fg)
        Priority.NORMAL -> Triple("正常选修", R.color.priority_normal_bg, R.color.priority_normal_fg)
        Priority.ELECTIVE -> Triple("拓展选修", R.color.priority_elective_bg, R.color.priority_elective_fg)
    }

    companion object {
        /**
         * 教务接口常把周次方括号、@楼宇塞进 | 分隔串里。
         * 这里只保留用户需要看的时间片，地点单独由 fmtLocation 展示。
         */
        fun fmtSchedule(raw: String): String =
            raw
                .split("\n", " | ", ";", "，")
                .mapNotNull { part ->
                    part
                        .substringBefore('@')
                        .replace(Regex("\\[[^\\]]*\\]"), "")
                        .replace(Regex("\\s+"), " ")
                        .trim()
                        .takeIf { it.isNotBlank() }
                }.distinct()
                .joinToString("\n")

        /** 方括号外的地点去重后用 " / " 连接，再附上首个方括号内容（为空时用校区），已包含时不重复。 */
        fun fmtLocation(raw: String, campus: String): String {
            // Takes only the first bracketed text, trimmed; it is empty when raw has no brackets.
            val building = Regex("\\[([^\\]]+)\\]").find(raw)?.groupValues?.get(1)?.trim().orEmpty()
            // Bracketed text is stripped first, then lines are trimmed, deduplicated and joined
            // with " / ".
            val rooms =
                raw
                    .replace(Regex("\\[[^\\]]*\\]"), "")
                    .split("\n")
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString(" / ")
            // Example: raw "A101\nA101\n[East]" with campus "Main" gives "A101 · East". With no
            // brackets the campus is used instead. A value already contained in rooms is dropped,
            // and all-blank input yields an empty string.
            return listOfNotNull(
                rooms.takeIf { it.isNotBlank() },
                building.ifBlank { campus.takeIf { it.isNotBlank() } }.takeIf { !rooms.contains(it.orEmpty()) },
            ).joinToString(" · ")
        }
    }
}
