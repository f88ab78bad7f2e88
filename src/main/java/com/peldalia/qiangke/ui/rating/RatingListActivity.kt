/*
 * Shows the rating detail screen for one course or teacher: a score header and the first page of
 * text reviews. onCreate validates the intent extras and the feature flag, then sets up the views.
 * onResume and the post-sheet callback both call loadRating, which fetches the aggregate and then
 * the list on the IO dispatcher. It hands the results to renderHeader and renderList on the main
 * thread.
 */
package com.peldalia.qiangke.ui.rating

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.data.remote.RatingAggregateItem
import com.peldalia.qiangke.data.remote.RatingListItem
import com.peldalia.qiangke.data.repository.RatingRepository
import com.peldalia.qiangke.databinding.ActivityRatingListBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 评价详情 / 写评价：头部聚合（均分 + 维度 + 总评数 + 热门标签）
 * + 文字评价列表，下方放「写评价」入口。
 * intent：type = course|teacher ； key = 评价对象的 key。
 */
class RatingListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRatingListBinding
    private lateinit var adapter: RatingListAdapter
    private lateinit var targetType: String
    private lateinit var targetKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityRatingListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras become empty strings, so they fail the check below and the screen closes
        // without a message.
        targetType = intent.getStringExtra(EXTRA_TYPE) ?: ""
        targetKey = intent.getStringExtra(EXTRA_KEY) ?: ""
        if (targetType !in setOf("course", "teacher") || targetKey.isBlank()) {
            finish(); return
        }
        // The screen closes with a toast when the campus.rating flag reports off, before any view
        // setup or network call.
        if (!ConfigRepository.isFlagOn(applicationContext, "campus.rating")) {
            Toast.makeText(this, "评分功能暂时关闭", Toast.LENGTH_SHORT).show(); finish(); return
        }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The title shows the normalized key, the same form used for both fetches.
        val norm = RatingRepository.normKey(targetKey)
        binding.tvRatingTitle.text = (if (targetType == "teacher") "教师评分 · " else "老师评分 · ") + norm

        adapter = RatingListAdapter()
        binding.recyclerReviews.layoutManager = LinearLayoutManager(this)
        binding.recyclerReviews.adapter = adapter

        binding.btnWrite.setOnClickListener {
            // The sheet's completion callback reloads, so a new review appears without leaving the
            // screen.
            RatingPostSheet.show(this, targetType, targetKey) { loadRating() }   // 写评价→BottomSheet，提交后刷新
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on first show and on every return to the foreground, so the data is refetched
        // each time.
        loadRating()
    }

    /** 先拉聚合再拉列表，拿到即渲染 */
    private fun loadRating() {
        val appCtx = applicationContext
        val norm = RatingRepository.normKey(targetKey)
        lifecycleScope.launch {
            val item = withContext(Dispatchers.IO) {
                // One key is requested, and only the returned item whose key equals norm is kept;
                // a null response or no match yields null.
                ControlPlaneClient.fetchRatingAggregate(appCtx, targetType, listOf(norm))
                    ?.items?.find { it.key == norm }
            }
            val list = withContext(Dispatchers.IO) {
                // Only page 1 is requested; no further pages are loaded here.
                ControlPlaneClient.fetchRatingList(appCtx, targetType, norm, 1)
            }
            // A null aggregate leaves the header as it was, while a null list still renders as
            // empty with a total of 0.
            if (item != null) renderHeader(item)
            renderList(list?.items.orEmpty(), list?.total ?: 0)
        }
    }

    private fun renderHeader(item: RatingAggregateItem) {
        // 取评分人数最多的教师；没有教师时退到 baseline
        val t = item.teachers.maxByOrNull { it.count } ?: item.baseline
        // 优先用 ugcAvg，否则用所选条目的 overall
        val avg = item.ugcAvg ?: t?.overall
        // Example: when ugcCount is 0 and the chosen entry has count 12, the count is 12. When
        // there is no entry either, the count is 0.
        val count = if (item.ugcCount > 0) item.ugcCount else t?.count ?: 0
        if (avg != null) {
            binding.tvRatingScore.text = "%.1f".format(avg)
            binding.ratingBarSummary.rating = avg.toFloat()
            binding.tvRatingCount.text = "$count " + (if (targetType == "teacher") "人评分" else "人老师评分")
        } else {
            binding.tvRatingScore.text = "—"
            binding.ratingBarSummary.rating = 0f
            binding.tvRatingCount.text = "暂无评分，等你来评"
        }
        // teacher：教学/点名/给分三个维度 + 院系
        if (targetType == "teacher" && t != null) {
            // Example: teaching 4.5, attendance null and grading 3.0 give "教学 4.5 · 给分 3.0".
            val parts = listOfNotNull(
                t.teaching?.let { "教学 ${fmt(it)}" },
                t.attendance?.let { "点名 ${fmt(it)}" },
                t.grading?.let { "给分 ${fmt(it)}" },
            ).joinToString(" · ")
            val dept = t.department
            // When no dimension is present, the line is hidden even if a department exists.
            binding.tvRatingDims.visibility = if (parts.isBlank()) View.GONE else View.VISIBLE
            binding.tvRatingDims.text = if (dept.isNotBlank()) "$dept · $parts" else parts
        } else if (targetType == "course" && t != null) {
            binding.tvRatingDims.visibility = View.VISIBLE
            binding.tvRatingDims.text = "当前课程评分系统仅展示任课教师公开评分：${t.name}${
                if (t.department.isBlank()) "" else " · ${t.department}"
            }"
        } else {
            binding.tvRatingDims.visibility = View.GONE
        }
        // 热门标签 top 6
        val tags = t?.tags.orEmpty().take(6)
        binding.tvRatingTags.visibility = if (tags.isEmpty()) View.GONE else View.VISIBLE
        binding.tvRatingTags.text = if (tags.isEmpty()) ""
            else "热门标签：" + tags.joinToString("  ") { "${it.name}×${it.count}" } +
                "\n（含「复联课程备忘录」公开数据）"
    }

    /**
     * Uses the default locale, so the decimal separator follows the device settings.
     */
    private fun fmt(v: Double) = "%.1f".format(v)

    private fun renderList(items: List<RatingListItem>, total: Int) {
        adapter.submit(items)
        // When the page is empty but total > 0, the server reports reviews that were not returned,
        // so a different empty message is shown.
        binding.tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        if (items.isEmpty()) binding.tvEmpty.text =
            if (total > 0) "评价暂未展示" else "还没有文字评价，来写第一条吧"
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    companion object {
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_KEY = "key"

        /**
         * This is the entry point for opening the screen; targetType should be "course" or
         * "teacher", or onCreate closes it immediately.
         */
        fun start(ctx: Context, targetType: String, targetKey: String) {
            ctx.startActivity(Intent(ctx, RatingListActivity::class.java)
                .putExtra(EXTRA_TYPE, targetType).putExtra(EXTRA_KEY, targetKey))
        }
    }
}
