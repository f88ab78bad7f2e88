/*
 * Shows one teacher's rating page. It reads a teacher key from the launching intent, fetches the
 * teacher's detail on the IO dispatcher, and fills in the header score, the per-dimension bars,
 * tags, the user's own review card, the public review list and the taught courses. The last
 * successful response is kept in `detail`, and the write and edit buttons read it to open
 * ReviewPostSheet, whose callback reloads the page. If the first load fails, a tappable error text
 * appears that retries; if a later refresh fails, only a toast is shown. The page closes at once
 * when the "campus.rating" flag is off or the key is blank.
 */
package com.peldalia.qiangke.ui.trating

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.data.remote.CourseRefItem
import com.peldalia.qiangke.data.remote.MyReview
import com.peldalia.qiangke.data.remote.TeacherDetailResponse
import com.peldalia.qiangke.databinding.ActivityTeacherDetailBinding
import com.peldalia.qiangke.databinding.ItemCourseRefBinding
import com.peldalia.qiangke.databinding.ItemRatingBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 教师详情
 */
class TeacherDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTeacherDetailBinding
    /**
     * Null until the first successful fetch; showSheet returns early while it is null, so the
     * write and edit buttons do nothing before data arrives.
     */
    private var detail: TeacherDetailResponse? = null
    private lateinit var teacherKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityTeacherDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The flag is checked before the key and before any listener or load, so a disabled
        // feature finishes the activity without a network request.
        if (!ConfigRepository.isFlagOn(applicationContext, "campus.rating")) {
            Toast.makeText(this, "评分功能暂时关闭", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        // A missing extra becomes an empty string, which the blank check below rejects.
        teacherKey = intent.getStringExtra(EXTRA_KEY).orEmpty()
        if (teacherKey.isBlank()) { finish(); return }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // A null prefill opens the sheet for a new review; the edit button passes the current
        // review so the sheet starts filled.
        binding.btnWrite.setOnClickListener { showSheet(null) }
        binding.btnMyEdit.setOnClickListener { showSheet(detail?.myReview) }
        binding.tvError.setOnClickListener { load() }

        load()
    }

    /** write=null / edit=现有 review */
    private fun showSheet(prefill: MyReview?) {
        val d = detail ?: return
        // The trailing lambda reloads the page after the sheet completes, so the refreshed review
        // status and counts appear.
        ReviewPostSheet.show(
            this, "teacher", d.key,
            d.name,
            buildString {
                // With department "数学系" and 12 reviews the subtitle is "数学系 · 已有 12 条同学评价"; a
                // blank department drops both the prefix and the separator.
                if (d.department.isNotBlank()) append(d.department).append(" · ")
                append("已有 ${d.reviews.total} 条同学评价")
            },
            prefill,
        ) { load() }
    }

    private fun load() {
        binding.tvError.visibility = View.GONE
        // The application context and key are captured before launching, so the IO block does not
        // touch the activity.
        val ctx = applicationContext
        val key = teacherKey
        lifecycleScope.launch {
            val d = withContext(Dispatchers.IO) {
                ControlPlaneClient.fetchTeacherDetail(ctx, key)
            }
            // A null result is treated as failure: without earlier data the retry text is shown,
            // otherwise the old content stays and a toast appears.
            if (d == null) {
                if (detail == null) binding.tvError.visibility = View.VISIBLE
                else Toast.makeText(this@TeacherDetailActivity, "刷新失败，稍后再试", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Stored before rendering so the buttons act on the same data that is displayed.
            detail = d
            render(d)
        }
    }

    private fun render(d: TeacherDetailResponse) {
        binding.tvAvatar.text = d.name.take(1)
        binding.tvName.text = d.name
        binding.tvDept.text = d.department.ifBlank { "教师" }
        binding.tvDept.visibility = if (d.department.isNotBlank()) View.VISIBLE else View.GONE

        // The score is formatted to one decimal, so 3.86 shows "3.9"; a null overall shows a dash
        // and zero stars.
        binding.tvScore.text = d.overall?.let { "%.1f".format(it) } ?: "—"
        binding.ratingBar.rating = d.overall?.toFloat() ?: 0f
        binding.tvCount.text = "${d.totalCount} 人评分"

        // 维度明细（有才显示）
        var anyDim = false
        // Each triple pairs a dimension score with its bar and label, and a null score hides both.
        // The bar progress is the score times ten, so 4.2 sets progress 42.
        listOf(Triple(d.teaching, binding.barTeaching, binding.tvTeaching),
            Triple(d.attendance, binding.barAttendance, binding.tvAttendance),
            Triple(d.grading, binding.barGrading, binding.tvGrading)
        ).forEach { (v, bar, tv) ->
            val show = v != null
            bar.visibility = if (show) View.VISIBLE else View.GONE
            tv.visibility = if (show) View.VISIBLE else View.GONE
            if (show && v != null) { bar.progress = (v * 10).toInt(); tv.text = "%.1f".format(v); anyDim = true }
        }
        // The dimensions box is hidden unless at least one dimension had a score.
        binding.dimsBox.visibility = if (anyDim) View.VISIBLE else View.GONE
        // The first matching case wins, so the weighted note is used only when both user reviews
        // and baseline counts are positive.
        binding.tvSrcNote.text = when {
            d.ugcCount > 0 && d.baselineCount > 0 -> "同学评价 ${d.ugcCount} 条 + 公开基线 ${d.baselineCount} 人，按人数加权 · 满分 5"
            d.ugcCount > 0 -> "同学评价 ${d.ugcCount} 条 · 满分 5"
            d.baselineCount > 0 -> "公开评分基线 ${d.baselineCount} 人 · 满分 5"
            else -> "暂无评分数据"
        }
        if (d.tags.isNotEmpty()) {
            binding.tagsCard.visibility = View.VISIBLE
            // Only the first eight tags are shown, each as "name count", joined by dots.
            binding.tvTags.text = d.tags.take(8).joinToString(" · ") { "${it.name} ${it.count}" }
        } else binding.tagsCard.visibility = View.GONE

        renderMyCard(d.myReview)
        binding.tvReviewsTitle.text = "同学评价 (${d.reviews.total})"

        // Rows are cleared first because render runs again on every successful reload; without
        // this, reviews would be duplicated.
        binding.linearReviews.removeAllViews()
        val inf = LayoutInflater.from(this)
        d.reviews.items.forEach { item ->
            val b = ItemRatingBinding.inflate(inf, binding.linearReviews, false)
            b.tvAuthor.text = item.author
            b.tvTime.text = formatTime(item.createdAt)
            b.ratingItemStars.rating = item.score.toFloat()
            // Null or blank content is replaced by a score-only placeholder.
            b.tvContent.text = item.content.takeUnless { it.isNullOrBlank() } ?: "（仅打分，未留言）"
            b.tvContent.visibility = View.VISIBLE
            binding.linearReviews.addView(b.root)
        }
        // The empty text depends on the returned items, while the title above uses reviews.total.
        binding.tvReviewsEmpty.visibility =
            if (d.reviews.items.isEmpty()) View.VISIBLE else View.GONE

        // 所授课程
        if (d.courses.isNotEmpty()) {
            binding.tvCoursesTitle.visibility = View.VISIBLE
            binding.coursesCard.visibility = View.VISIBLE
            binding.tvCoursesTitle.text = "所授课程 (${d.courses.size})"
            binding.linearCourses.removeAllViews()
            d.courses.forEach { c -> binding.linearCourses.addView(buildCourseRow(c, inf)) }
        } else {
            binding.tvCoursesTitle.visibility = View.GONE
            binding.coursesCard.visibility = View.GONE
        }
    }

    private fun buildCourseRow(c: CourseRefItem, inf: LayoutInflater): View {
        val b = ItemCourseRefBinding.inflate(inf, binding.linearCourses, false)
        b.tvCourseName.text = c.name
        // Null and blank parts are dropped before joining. Code "MA101" with ugcCount 5 gives
        // "MA101 · 5 人评分"; no code and a zero count fall back to the tap hint.
        b.tvCourseSub.text = listOfNotNull(c.code, if (c.ugcCount > 0) "${c.ugcCount} 人评分" else null)
            .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "点击查看课程评分" }
        c.overall?.let { s -> b.tvCourseScore.visibility = View.VISIBLE
            b.tvCourseScore.text = "★ ${"%.1f".format(s)}" } ?: run { b.tvCourseScore.visibility = View.GONE }
        // Tapping a row opens that course's rating page by its key.
        b.root.setOnClickListener { CourseRatingActivity.start(this, c.key) }
        return b.root
    }

    /** 我的评价独立卡：状态徽章 + 内容/驳回原因/提示 + 修改 */
    private fun renderMyCard(my: MyReview?) {
        if (my == null) { binding.myCard.visibility = View.GONE; return }
        binding.myCard.visibility = View.VISIBLE
        // Any unrecognised status gets the same chip as "visible".
        val (label, bg, color) = when (my.status) {
            "visible" -> Triple("已通过", R.drawable.bg_chip_ok, R.color.status_ok)
            "pending" -> Triple("审核中", R.drawable.bg_chip_warn, R.color.status_warn)
            "rejected" -> Triple("未通过", R.drawable.bg_chip_fail, R.color.status_fail)
            "hidden" -> Triple("已下架", R.drawable.bg_chip_neutral, R.color.text_muted)
            else -> Triple("已通过", R.drawable.bg_chip_ok, R.color.status_ok)
        }
        binding.tvMyStatus.text = label
        binding.tvMyStatus.setBackgroundResource(bg)
        binding.tvMyStatus.setTextColor(getColor(color))
        // Only null content gets the placeholder here; blank content is shown as is.
        binding.tvMyContent.text = my.content ?: "（仅打分 ${my.score} 星，未留言）"
        val showReason = my.status == "rejected" && !my.rejectReason.isNullOrBlank()
        binding.tvMyReason.visibility = if (showReason) View.VISIBLE else View.GONE
        // The reason text is set even when the view is hidden.
        binding.tvMyReason.text = "未通过原因：${my.rejectReason ?: ""}"
        // The else branch covers "hidden" and every other status.
        binding.tvMyHint.text = when (my.status) {
            "pending" -> "审核通过后公开展示 · 通常 24 小时内"
            "visible" -> "已在公开列表匿名展示 · 可随时修改重提"
            "rejected" -> "修改后可重新提交审核"
            else -> "内容已被管理台下架"
        }
        // Edit is offered only for pending, visible or rejected reviews.
        binding.btnMyEdit.visibility =
            if (my.status == "pending" || my.status == "visible" || my.status == "rejected")
                View.VISIBLE else View.GONE
    }

    /**
     * Slices the string rather than parsing it. The first ten characters are the date and
     * characters 11–15 are the time, skipping the separator at index 10. Input shorter than ten
     * characters is returned unchanged, and input of 10–15 characters yields only the date.
     */
    private fun formatTime(iso: String): String {
        if (iso.length < 10) return iso
        val d = iso.substring(0, 10)
        val t = if (iso.length >= 16) iso.substring(11, 16) else ""
        return if (t.isNotBlank()) "$d $t" else d
    }

    companion object {
        private const val EXTRA_KEY = "key"
        /**
         * Intended entry point: puts the teacher key under EXTRA_KEY, which onCreate reads back.
         */
        fun start(ctx: Context, teacherKey: String) {
            ctx.startActivity(Intent(ctx, TeacherDetailActivity::class.java)
                .putExtra(EXTRA_KEY, teacherKey))
        }
    }
}
