/*
 * Backs the grab-order RecyclerView. Each row shows its 1-based position, its name and joined
 * metadata, along with a wait switch and up, down and remove buttons. The adapter only reports
 * user actions through three callbacks keyed by courseId and never edits its own list. The owner
 * must apply each change and call submitList with the new list.
 */
package com.peldalia.qiangke.ui.grab

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.peldalia.qiangke.data.model.GrabPlanItem
import com.peldalia.qiangke.databinding.ItemGrabPlanBinding

/** 抢课顺序列表：显示顺序即抢课顺序。
 *  操作：上移/下移/移出；"等余量"开关对应 waitForSeats（每门自带） */
class GrabPlanAdapter(
    private val onWaitToggle: (courseId: String, wait: Boolean) -> Unit,
    private val onMove: (courseId: String, delta: Int) -> Unit,
    private val onRemove: (courseId: String) -> Unit
) : RecyclerView.Adapter<GrabPlanAdapter.PlanViewHolder>() {

    /**
     * Replaced as a whole by submitList; an item's index is its grab order.
     */
    private var items: List<GrabPlanItem> = emptyList()

    fun submitList(list: List<GrabPlanItem>) {
        val old = items
        items = list
        // The diff runs synchronously on the calling thread against the previous list captured in
        // old.
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = list.size
            // Rows are matched by courseId, so a reordered list becomes moves rather than
            // remove/insert.
            override fun areItemsTheSame(o: Int, n: Int) = old[o].courseId == list[n].courseId
            override fun areContentsTheSame(o: Int, n: Int) = old[o] == list[n]
        }).dispatchUpdatesTo(this)
        // 序号和上/下移按钮取决于行的位置，移动后的行也要重新绑定。
        notifyItemRangeChanged(0, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        val binding = ItemGrabPlanBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PlanViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) =
        holder.bind(items[position], position, items.size)

    override fun getItemCount() = items.size

    inner class PlanViewHolder(private val b: ItemGrabPlanBinding) :
        RecyclerView.ViewHolder(b.root) {
        fun bind(item: GrabPlanItem, position: Int, count: Int) {
            b.tvPlanOrder.text = "#${position + 1}"
            b.tvPlanName.text = item.name
            // A blank code, teacher or schedule is dropped; if all three are blank, the line is
            // empty.
            b.tvPlanMeta.text = listOfNotNull(
                item.courseCode.takeIf { it.isNotBlank() },
                item.teacher.takeIf { it.isNotBlank() },
                item.schedule.takeIf { it.isNotBlank() }
            ).joinToString(" · ")

            // Removing the listener first keeps the isChecked assignment on a recycled holder from
            // firing the previous item's listener.
            b.swPlanWait.setOnCheckedChangeListener(null)
            b.swPlanWait.isChecked = item.waitForSeats
            b.swPlanWait.setOnCheckedChangeListener { _, checked -> onWaitToggle(item.courseId, checked) }

            // With a single row, both buttons are disabled; an alpha of 0.3 marks the disabled
            // state.
            b.btnPlanUp.isEnabled = position > 0
            b.btnPlanDown.isEnabled = position < count - 1
            b.btnPlanUp.alpha = if (b.btnPlanUp.isEnabled) 1f else 0.3f
            b.btnPlanDown.alpha = if (b.btnPlanDown.isEnabled) 1f else 0.3f
            // The listeners capture courseId rather than position, so an out-of-date binding still
            // targets the right course.
            b.btnPlanUp.setOnClickListener { onMove(item.courseId, -1) }
            b.btnPlanDown.setOnClickListener { onMove(item.courseId, +1) }
            b.btnPlanRemove.setOnClickListener { onRemove(item.courseId) }
        }
    }
}
