/*
 * Shows a cart of course sections as a RecyclerView list, where each row has a name, a meta line,
 * a status chip, an order number and up, down and remove buttons. submitList replaces the courses
 * together with per-id grab-status and attempt maps, diffs them against the previous snapshot, and
 * then rebinds every row. Binding looks up status and attempt by course id and turns them into
 * text, chip styling and button states. Button taps are forwarded by course id to the onMove and
 * onRemove callbacks.
 */
package com.peldalia.qiangke.ui.cart

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabAttemptInfo
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.data.model.OpenState
import com.peldalia.qiangke.databinding.ItemCartBinding
import com.peldalia.qiangke.ui.courses.CourseAdapter

/**
 * 教学班选择购物车列表
 */
class CartAdapter(
    private val onRemove: (String) -> Unit,
    private val onMove: (String, Int) -> Unit = { _, _ -> },
    private val attemptTextProvider: (String) -> String = { "" }
) : RecyclerView.Adapter<CartAdapter.CartViewHolder>() {

    // The three snapshots are replaced together in submitList, and both maps are keyed by
    // Course.id.
    private var items: List<Course> = emptyList()
    private var statusMap: Map<String, GrabStatus> = emptyMap()
    private var attemptMap: Map<String, GrabAttemptInfo> = emptyMap()

    fun submitList(
        courses: List<Course>,
        statuses: Map<String, GrabStatus>,
        attempts: Map<String, GrabAttemptInfo> = emptyMap()
    ) {
        // The previous snapshots are kept because the diff callback compares them against the
        // incoming lists after the fields are overwritten.
        val old = items
        val oldStatus = statusMap
        val oldAttempts = attemptMap
        items = courses
        statusMap = statuses
        attemptMap = attempts
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = courses.size
            override fun areItemsTheSame(o: Int, n: Int) = old[o].id == courses[n].id
            // A row counts as unchanged only when the course, its status and its attempt info all
            // match; when a status is missing on both sides, null === null holds.
            override fun areContentsTheSame(o: Int, n: Int): Boolean =
                old[o] == courses[n] &&
                    oldStatus[old[o].id] === statuses[courses[n].id] &&
                    oldAttempts[old[o].id] == attempts[courses[n].id]
        }).dispatchUpdatesTo(this)
        // 序号和上/下移按钮取决于行的位置，移动后的行也要重新绑定。
        notifyItemRangeChanged(0, courses.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartViewHolder {
        val b = ItemCartBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CartViewHolder(b)
    }

    override fun onBindViewHolder(holder: CartViewHolder, position: Int) {
        // An id absent from a map binds as null, which the holder treats as having no status or
        // attempt.
        holder.bind(items[position], statusMap[items[position].id], attemptMap[items[position].id])
    }

    override fun getItemCount() = items.size

    inner class CartViewHolder(private val b: ItemCartBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(course: Course, status: GrabStatus?, attempt: GrabAttemptInfo?) {
            val context = b.root.context
            b.tvCartName.text = course.name
            val creditText = buildString {
                // Whole credits drop the decimal, so 3.0 shows as "3 学分" while 2.5 stays "2.5 学分".
                if (course.credits % 1f == 0f) append(course.credits.toInt()) else append(course.credits)
                append(" 学分")
            }
            // For id "jwc_CS101_02_x" with courseCode "CS101", the prefix removal leaves "02_x",
            // which becomes "02 班"; any text before the first underscore that is not all digits
            // yields null.
            val sectionText = course.id.removePrefix("jwc_${course.courseCode}_")
                .substringBefore('_')
                .takeIf { it.isNotBlank() && it.all(Char::isDigit) }
                ?.let { "$it 班" }
            val scheduleText = CourseAdapter.fmtSchedule(course.schedule).replace("\n", " / ")
            val baseMeta = listOfNotNull(
                sectionText,
                course.teacher.takeIf(String::isNotBlank),
                creditText,
                scheduleText.takeIf(String::isNotBlank),
            ).joinToString(" · ")
            // The full-class warning wins unless the grab already succeeded; otherwise provider
            // text is used, falling back to the attempt's last message when it is blank.
            val rawMeta = when {
                course.isKnownFull && status != GrabStatus.SUCCESS ->
                    "该教学班已满员，无法提交"
                else -> attemptTextProvider(course.id).ifBlank {
                    attempt?.lastMessage.orEmpty()
                }
            }
            b.tvCartMeta.text = if (rawMeta.isBlank()) {
                baseMeta
            } else {
                "$baseMeta\n$rawMeta"
            }

            // An active grab status decides the chip first; a null status falls through to open
            // state, then to the full flag.
            val (chipText, chipBg, chipColor) = when (status) {
                GrabStatus.PENDING -> Triple("抢课中", R.drawable.bg_chip_warn, R.color.status_warn)
                GrabStatus.SUCCESS -> Triple("已抢到", R.drawable.bg_chip_ok, R.color.status_ok)
                GrabStatus.FAIL -> Triple("失败", R.drawable.bg_chip_fail, R.color.status_fail)
                else -> when {
                    course.openState == OpenState.POOL_ABSENT ->
                        Triple("暂未开课", R.drawable.bg_chip_warn, R.color.status_warn)
                    course.openState == OpenState.NOT_SCHEDULED ->
                        Triple("暂无排课", R.drawable.bg_chip_warn, R.color.status_warn)
                    course.isKnownFull ->
                        Triple("已满员", R.drawable.bg_chip_fail, R.color.status_fail)
                    else -> Triple("待抢", R.drawable.bg_chip_neutral, R.color.text_secondary)
                }
            }
            b.tvCartStatus.text = chipText
            b.tvCartStatus.setBackgroundResource(chipBg)
            b.tvCartStatus.setTextColor(ContextCompat.getColor(context, chipColor))

            // Rows that are pending or already succeeded cannot be reordered or removed.
            val isEditable = status != GrabStatus.SUCCESS && status != GrabStatus.PENDING
            // The number and arrow limits depend on the bind-time position, which is why
            // submitList rebinds the whole range.
            b.tvCartOrder.text = "#${position + 1}"
            b.btnCartUp.isEnabled = isEditable && position > 0
            b.btnCartDown.isEnabled = isEditable && position < items.lastIndex
            b.btnCartUp.alpha = if (b.btnCartUp.isEnabled) 1f else 0.3f
            b.btnCartDown.alpha = if (b.btnCartDown.isEnabled) 1f else 0.3f
            // The listener rechecks isEnabled so a tap on a disabled button does nothing.
            b.btnCartUp.setOnClickListener {
                if (b.btnCartUp.isEnabled) onMove(course.id, -1)
            }
            b.btnCartDown.setOnClickListener {
                if (b.btnCartDown.isEnabled) onMove(course.id, 1)
            }

            b.ibRemove.isEnabled = isEditable
            b.ibRemove.alpha = if (isEditable) 1f else 0.35f
            b.ibRemove.setOnClickListener {
                // The captured isEditable guards against a removal while a grab is pending or
                // done.
                if (isEditable) onRemove(course.id)
            }
        }
    }
}
