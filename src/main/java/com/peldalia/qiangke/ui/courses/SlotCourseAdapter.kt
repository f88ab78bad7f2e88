/*
 * Renders one course per row for a time-slot list of SlotItem. Each row shows a status badge, a
 * teacher, credit and location line, a seat count with a fill bar, and one action button that
 * calls the caller's callbacks. submit stores the list and works out once whether any row comes
 * from the timetable. Every bind reads that flag, so that selectable rows can offer replace
 * instead of add. All binding lives in the companion bindRow, so the same layout can be bound
 * outside this adapter. Call submit before rows show; each call redraws every row.
 */
package com.peldalia.qiangke.ui.courses

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.peldalia.qiangke.R
import com.peldalia.qiangke.databinding.ItemSlotCourseBinding
import com.peldalia.qiangke.util.CourseCategoryNormalizer
import com.peldalia.qiangke.util.Format

/**
 * 统一时间槽课程行。[SlotItem] 混排时，行首徽章按归属区分：
 * - **课表行 / 我的课行**：徽章"我的课表"/"我的课" + 操作按钮"退课"（允许时）。
 * - **其他行**：徽章"✓ 选课车中"/"已满"/课程类别；
 *              按钮为"✓ 在选课车"/"替换"/"加入选课车"/"已满员"。
 */
class SlotCourseAdapter(
    private val onAdd: (SlotItem) -> Unit,
    private val onRemove: (SlotItem) -> Unit,
    private val onOpen: (SlotItem) -> Unit,
    /** 退课：课表行 / 我的课行使用。 */
    private val onDrop: (SlotItem) -> Unit = {},
    /** 替换：同槽已有课表行时的可选行使用。 */
    private val onReplace: (SlotItem) -> Unit = {},
    /** 是否显示"退课"/"替换"按钮。 */
    private val allowDropReplace: Boolean = true,
) : RecyclerView.Adapter<SlotCourseAdapter.VH>() {

    // Replaced as a whole by submit and never changed in place, so positions stay in step with
    // getItemCount.
    private var items: List<SlotItem> = emptyList()
    // Holds for the whole slot, not for a single row: true when at least one submitted item has
    // fromTimetable set.
    private var slotHasMine: Boolean = false

    fun submit(list: List<SlotItem>) {
        items = list
        // Computed over the full list, because a timetable row anywhere in the slot changes the
        // button on every other selectable row.
        slotHasMine = list.any { it.fromTimetable }
        // A full refresh is needed because a change in slotHasMine can restyle rows whose own item
        // did not change.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemSlotCourseBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class VH(private val b: ItemSlotCourseBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: SlotItem) {
            // Passes the adapter's shared slot flag and callbacks, so adapter rows and other
            // callers of bindRow look and act alike.
            bindRow(b, item, slotHasMine, onAdd, onRemove, onOpen, onDrop, onReplace, allowDropReplace)
        }
    }

    companion object {
        /**
         * 统一绑定逻辑，[VH.bind] 也通过它绑定。
         *
         * - [slotHasMine] = 此槽里是否有课表行（fromTimetable=true），有则可选行显示"替换"。
         * - [allowDropReplace] = 是否允许展示"退课"/"替换"。
         */
        fun bindRow(
            b: ItemSlotCourseBinding,
            item: SlotItem,
            slotHasMine: Boolean,
            onAdd: (SlotItem) -> Unit,
            onRemove: (SlotItem) -> Unit,
            onOpen: (SlotItem) -> Unit,
            onDrop: (SlotItem) -> Unit,
            onReplace: (SlotItem) -> Unit,
            allowDropReplace: Boolean = true,
        ) {
            val c = item.course
            val ctx = b.root.context
            b.tvSlotCourseName.text = c.name
            // 课表行整体略透明；其他行不透明。
            b.root.alpha = if (item.fromTimetable) 0.9f else 1.0f

            // The first matching case wins, in this order: timetable, mine, in cart, full, then
            // category. A timetable course that is also full therefore shows the timetable badge,
            // not the full one. Each branch sets visibility again because recycled views keep
            // their old state.
            when {
                item.fromTimetable -> {
                    b.tvSlotBadge.visibility = View.VISIBLE
                    b.tvSlotBadge.text = "我的课表"
                    b.tvSlotBadge.background = roundedBg(ctx, R.color.status_ok_bg)
                    b.tvSlotBadge.setTextColor(colorOf(ctx, R.color.status_ok))
                }
                item.mine -> {
                    b.tvSlotBadge.visibility = View.VISIBLE
                    b.tvSlotBadge.text = "我的课"
                    b.tvSlotBadge.background = roundedBg(ctx, R.color.status_ok_bg)
                    b.tvSlotBadge.setTextColor(colorOf(ctx, R.color.status_ok))
                }
                item.inCart -> {
                    b.tvSlotBadge.visibility = View.VISIBLE
                    b.tvSlotBadge.text = "✓ 选课车中"
                    b.tvSlotBadge.background = roundedBg(ctx, R.color.priority_elective_bg)
                    b.tvSlotBadge.setTextColor(colorOf(ctx, R.color.priority_elective_fg))
                }
                c.isKnownFull -> {
                    b.tvSlotBadge.visibility = View.VISIBLE
                    b.tvSlotBadge.text = "已满"
                    b.tvSlotBadge.background = roundedBg(ctx, R.color.status_fail_bg)
                    b.tvSlotBadge.setTextColor(colorOf(ctx, R.color.status_fail))
                }
                else -> {
                    b.tvSlotBadge.visibility = View.VISIBLE
                    b.tvSlotBadge.text = categoryLabel(c.category)
                    b.tvSlotBadge.background = roundedBg(ctx, categoryBg(c.category))
                    b.tvSlotBadge.setTextColor(colorOf(ctx, categoryFg(c.category)))
                }
            }

            // meta：教师（加粗）+ 学分 + 校区/地点
            b.tvSlotMeta.text = metaText(
                ctx,
                teacher = c.teacher,
                rest = "${Format.credit(c.credits)}学分 · ${c.location.ifBlank { c.campus }}",
            )

            // 座席：课表行没名额则显"已选"；否则按真实名额文案+进度条
            if (item.fromTimetable && !c.hasKnownSeats) {
                // A timetable row with no known seats shows only this label and hides the bar
                // directly, without going through setBar.
                b.tvSlotSeats.text = "本学期已选"
                b.seatBarTrack.isVisible = false
            } else if (c.hasKnownSeats) {
                // Fraction of seats still free. With capacity 60 and 5 free, pct is about 0.083,
                // which gives the red "仅剩 5". With 12 free, pct is 0.2, which gives the warning
                // colour. When capacity is 0, pct is 1, so the row counts as roomy unless
                // availableSeats is 0 or less.
                val pct = if (c.capacity > 0) c.availableSeats.toFloat() / c.capacity else 1f
                when {
                    // Checked before the ratio, so zero or negative free seats always read as
                    // full, with a full bar in the muted colour.
                    c.availableSeats <= 0 -> {
                        b.tvSlotSeats.text = seatsText(ctx, "已满", " · 0 / ${c.capacity} 人", R.color.text_muted)
                        setBar(b, R.color.text_muted, 1f)
                    }
                    pct <= 0.10f -> {
                        b.tvSlotSeats.text = seatsText(ctx, "仅剩 ${c.availableSeats}", " / ${c.capacity} 人", R.color.status_fail)
                        setBar(b, R.color.status_fail, pct)
                    }
                    pct <= 0.25f -> {
                        b.tvSlotSeats.text = seatsText(ctx, "${c.availableSeats}", " / ${c.capacity} 人", R.color.status_warn)
                        setBar(b, R.color.status_warn, pct)
                    }
                    else -> {
                        b.tvSlotSeats.text = seatsText(ctx, "${c.availableSeats}", " / ${c.capacity} 人", R.color.text_primary)
                        setBar(b, R.color.status_ok, pct)
                    }
                }
            } else {
                // Seats unknown: the bar stays visible with zero fill weight, so only its track
                // shows.
                if (c.capacity > 0) {
                    b.tvSlotSeats.text = "容量 ${c.capacity} 人"
                    setBar(b, R.color.seat_track, 0f)
                } else {
                    b.tvSlotSeats.text = "选课暂未开放"
                    setBar(b, R.color.seat_track, 0f)
                }
            }

            // 右侧按钮：
            // - 课表行 / 我的课行：允许时显示"退课"。
            // - 已在选课车：显示"✓ 在选课车"，点击移出。
            // - 同槽已有课表行的可选课：允许时显示"替换"。
            // - 其他可选课："加入选课车"；满员显示不可点的"已满员"；否则隐藏。
            b.btnSlotAdd.isVisible = true
            // Order matters here. Drop comes before the cart state, and the cart state comes
            // before replace. When allowDropReplace is false, a timetable row or a mine row falls
            // through to the later cases, and the last case hides the button. Visibility is set to
            // true just above because that last case hides it on recycled views.
            when {
                (item.fromTimetable || item.mine) && allowDropReplace -> {
                    styleButton(b, ctx, "退课", R.color.status_fail, R.color.surface_card, R.color.card_stroke)
                    b.btnSlotAdd.setOnClickListener { onDrop(item) }
                }
                item.inCart -> {
                    styleButton(b, ctx, "✓ 在选课车", R.color.priority_elective_fg, R.color.surface_card, R.color.card_stroke)
                    b.btnSlotAdd.setOnClickListener { onRemove(item) }
                }
                item.selectable && slotHasMine && allowDropReplace -> {
                    // 与课表行同槽 → 提示替换
                    styleButton(b, ctx, "替换", R.color.brand_600, R.color.brand_50, R.color.brand_100)
                    b.btnSlotAdd.setOnClickListener { onReplace(item) }
                }
                item.selectable -> {
                    styleButton(b, ctx, "加入选课车", R.color.brand_600, R.color.brand_50, R.color.brand_100)
                    b.btnSlotAdd.setOnClickListener { onAdd(item) }
                }
                c.isKnownFull -> {
                    // 满员且未在车里：显示灰色占位文案，不可点击。
                    styleButton(b, ctx, "已满员", R.color.text_muted, R.color.chip_cat_other_bg, null, enabled = false)
                    // Removes any listener left from an earlier bind. The button is also disabled
                    // by styleButton.
                    b.btnSlotAdd.setOnClickListener(null)
                }
                else -> b.btnSlotAdd.isVisible = false
            }

            // Set on every bind, so a recycled row never opens the item it showed before.
            b.root.setOnClickListener { onOpen(item) }
        }

        // region helpers

        private fun colorOf(ctx: Context, @ColorRes id: Int): Int = ContextCompat.getColor(ctx, id)

        /**
         * Converts dp to pixels and truncates toward zero, so at density 1.5 a 1dp stroke becomes
         * 1px.
         */
        private fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

        private fun roundedBg(ctx: Context, @ColorRes fillId: Int, radiusDp: Float = 8f): GradientDrawable =
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // The radius is given in dp and turned into pixels here, so at density 2 the
                // default of 8 gives 16px.
                cornerRadius = radiusDp * ctx.resources.displayMetrics.density
                setColor(ContextCompat.getColor(ctx, fillId))
            }

        /** "已满 · 0 / 60 人" 这种"加粗数字 + 灰后缀"的混合文本。 */
        private fun seatsText(ctx: Context, head: String, tail: String, @ColorRes headColor: Int): CharSequence {
            // Head and tail are joined, and spans split them at head.length. With head "已满",
            // indices 0 to 2 are bold and coloured, and the rest is muted.
            val sb = SpannableString(head + tail)
            sb.setSpan(StyleSpan(Typeface.BOLD), 0, head.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(ForegroundColorSpan(colorOf(ctx, headColor)), 0, head.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(ForegroundColorSpan(colorOf(ctx, R.color.text_muted)), head.length, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return sb
        }

        /** "教师 · 其余信息"：教师名加粗，其余灰色。 */
        private fun metaText(ctx: Context, teacher: String, rest: String): CharSequence {
            // When teacher is empty, the text starts with " · " and no bold span is added. The
            // muted span then starts at 0 and covers the whole string.
            val sb = SpannableString("$teacher · $rest")
            if (teacher.isNotEmpty()) {
                sb.setSpan(StyleSpan(Typeface.BOLD), 0, teacher.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(ForegroundColorSpan(colorOf(ctx, R.color.text_secondary)), 0, teacher.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            sb.setSpan(ForegroundColorSpan(colorOf(ctx, R.color.text_muted)), teacher.length, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return sb
        }

        private fun setBar(b: ItemSlotCourseBinding, @ColorRes fillId: Int?, pct: Float) {
            // A null colour hides the whole track instead of drawing an empty bar.
            if (fillId == null) {
                b.seatBarTrack.isVisible = false
                return
            }
            b.seatBarTrack.isVisible = true
            b.seatBarFill.backgroundTintList = ColorStateList.valueOf(colorOf(b.root.context, fillId))
            // The cast requires the fill's parent to be a LinearLayout, so the weight takes
            // effect.
            val lp = b.seatBarFill.layoutParams as LinearLayout.LayoutParams
            // The weight is clamped to 0..1, so a pct above 1 or below 0 cannot overflow the track
            // or go negative.
            lp.weight = pct.coerceIn(0f, 1f)
            b.seatBarFill.layoutParams = lp
        }

        /** 按钮样式：背景着色 + 可选 1dp 描边 + 文字着色。 */
        private fun styleButton(
            b: ItemSlotCourseBinding,
            ctx: Context,
            text: String,
            @ColorRes textColor: Int,
            @ColorRes bgColor: Int,
            @ColorRes strokeColor: Int?,
            enabled: Boolean = true,
        ) {
            b.btnSlotAdd.text = text
            b.btnSlotAdd.setTextColor(colorOf(ctx, textColor))
            b.btnSlotAdd.backgroundTintList = ColorStateList.valueOf(colorOf(ctx, bgColor))
            // The stroke is set again on every call, and reset to 0 when it is null. Otherwise a
            // recycled button would keep the outline from its earlier style.
            if (strokeColor != null) {
                b.btnSlotAdd.strokeWidth = dp(ctx, 1)
                b.btnSlotAdd.strokeColor = ColorStateList.valueOf(colorOf(ctx, strokeColor))
            } else {
                b.btnSlotAdd.strokeWidth = 0
            }
            // Enabled again by default on each call, so a button disabled by the full state does
            // not stay disabled after it is recycled.
            b.btnSlotAdd.isEnabled = enabled
        }

        /**
         * Blank categories get a generic label. Known normalized names are shown whole, and any
         * other name is cut to its first 6 characters to fit the badge.
         */
        private fun categoryLabel(cat: String): String {
            val raw = CourseCategoryNormalizer.normalize(cat)
            return when {
                raw.isBlank() -> "课程"
                raw in CourseCategoryNormalizer.KNOWN -> raw
                else -> raw.take(6)
            }
        }

        /**
         * Maps a normalized category to its badge fill, and any unlisted name uses the "other"
         * colour. Keep these keys in step with categoryFg.
         */
        @ColorRes
        private fun categoryBg(cat: String): Int = when (CourseCategoryNormalizer.normalize(cat)) {
            "学科专业" -> R.color.chip_cat_major_bg
            "通识通修" -> R.color.chip_cat_general_bg
            "创新创业与实训" -> R.color.chip_cat_public_bg
            "个性发展" -> R.color.chip_cat_elective_bg
            else -> R.color.chip_cat_other_bg
        }

        /**
         * The text colour that matches categoryBg for the same four categories, with the same
         * fallback.
         */
        @ColorRes
        private fun categoryFg(cat: String): Int = when (CourseCategoryNormalizer.normalize(cat)) {
            "学科专业" -> R.color.chip_cat_major_fg
            "通识通修" -> R.color.chip_cat_general_fg
            "创新创业与实训" -> R.color.chip_cat_public_fg
            "个性发展" -> R.color.chip_cat_elective_fg
            else -> R.color.chip_cat_other_fg
        }

        // endregion
    }
}
