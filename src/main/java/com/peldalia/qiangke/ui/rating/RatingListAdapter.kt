/*
 * Displays a list of ratings in a RecyclerView. submit swaps the whole backing list and forces a
 * full rebind. onBindViewHolder maps each entry to its author, time, star and text views, and uses
 * a fixed placeholder label whenever the author or body is blank.
 */
package com.peldalia.qiangke.ui.rating

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.peldalia.qiangke.data.remote.RatingListItem
import com.peldalia.qiangke.databinding.ItemRatingBinding

/**
 * 单条评价的列表适配器：作者 + 星级 + 时间 + 正文。
 */
class RatingListAdapter : RecyclerView.Adapter<RatingListAdapter.VH>() {

    private val items = mutableListOf<RatingListItem>()

    /** 用新列表整体替换当前数据。 */
    fun submit(list: List<RatingListItem>) {
        items.clear()
        items.addAll(list)
        // There is no diffing, so every visible row is rebound after each submit, even when only
        // part of the list changed.
        notifyDataSetChanged()
    }

    class VH(val binding: ItemRatingBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemRatingBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.binding.tvAuthor.text = if (item.author.isBlank()) "匿名同学" else item.author
        // created_at 中的 "T" 换成空格，只展示到分钟
        val ts = item.createdAt.replace("T", " ").take(16)
        holder.binding.tvTime.text = ts
        holder.binding.ratingItemStars.rating = item.score.toFloat()
        holder.binding.tvContent.text = if (item.content.isNullOrBlank()) "未写文字评价" else item.content
    }
}
