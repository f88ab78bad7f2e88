/*
 * Shows one course's rating details: overall score, the first listed teacher, tags, the user's own
 * review card and the public review list, behind the campus.rating feature flag. onCreate checks
 * the flag and the course key, wires the buttons, then calls load(), which fetches the detail on
 * the IO dispatcher and passes it to render() to rebuild every view. The fetched detail is kept in
 * the detail field, and showSheet depends on it to fill the review sheet. Closing the sheet calls
 * load() again, so a posted or edited review shows up without reopening the page.
 */
package com.peldalia.qiangke.ui.trating

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.data.remote.CourseDetailResponse
import com.peldalia.qiangke.data.remote.MyReview
import com.peldalia.qiangke.data.repository.RatingRepository
import com.peldalia.qiangke.databinding.ActivityCourseRatingBinding
import com.peldalia.qiangke.databinding.ItemRatingBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 课程评分详情页：
 *   - 综合分数 + 任课教师 + 标签 + 我的评价卡 + 评价列表 + 写评价按钮
 *   - 灰度保护：campus.rating 关闭时该页面直接 finish
 */
class CourseRatingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCourseRatingBinding
    private lateinit var courseKey: String
    /**
     * Stays null until the first successful fetch. showSheet does nothing while it is null, and
     * load uses it to choose between the retry error view and a toast.
     */
    private var detail: CourseDetailResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityCourseRatingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The flag is checked before courseKey is assigned, so an early finish leaves the lateinit
        // field unset. Nothing here reads it on that path.
        if (!ConfigRepository.isFlagOn(applicationContext, "campus.rating")) {
            Toast.makeText(this, "评分功能暂时关闭", Toast.LENGTH_SHORT).show()
            finish(); return
        }

        // A missing extra becomes an empty string, which the blank check on the next line rejects.
        courseKey = intent.getStringExtra(EXTRA_KEY) ?: ""
        if (courseKey.isBlank()) { finish(); return }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.btnWrite.setOnClickListener { showSheet(null) }
        binding.btnMyEdit.setOnClickListener { showSheet(detail?.myReview) }
        binding.tvError.setOnClickListener { load() }

        load()
    }

    // ── 写评价 / 编辑（弹 [ReviewPostSheet]）─────────────────
    private fun showSheet(prefill: MyReview?) {
        // The write and edit buttons are inert until a detail has loaded.
        val d = detail ?: return
        // 副标题：课程码 + 任课老师（取第一位） + 评价数
        val sub = buildString {
            if (d.code.isNotBlank()) append(d.code).append(" · ")
            d.teachers.firstOrNull()?.let { append("任课 ").append(it.name).append(" · ") }
            append("已有 ").append(d.reviews.total).append(" 条评价")
        }
        // The sheet works in "course" mode and is keyed by the loaded detail's key rather than
        // courseKey. Every dismissal reloads the page.
        ReviewPostSheet.show(
            host = this,
            mode = "course",
            targetKey = d.key,
            displayName = d.name,
            subtitle = sub,
            prefill = prefill,
            onDismissed = { load() },
        )
    }

    // ── 拉数据 & 渲染 ────────────────────────────────────────
    private fun load() {
        // The error view is hidden at the start of each attempt, including retries started by
        // tapping it.
        binding.tvError.isVisible = false
        lifecycleScope.launch {
            val d = withContext(Dispatchers.IO) { ControlPlaneClient.fetchCourseDetail(applicationContext, courseKey) }
            if (d == null) {
                // The full-page error view only appears when nothing has loaded yet. After an
                // earlier success, the old content stays on screen and a toast is shown instead.
                if (detail == null) binding.tvError.isVisible = true
                else Toast.makeText(this@CourseRatingActivity, "刷新失败，稍后再试", Toast.LENGTH_SHORT).show()
                return@launch
            }
            detail = d
            render(d)
        }
    }

    private fun render(d: CourseDetailResponse) {
        binding.tvName.text = d.name
        // Blank code or department values are filtered out so no stray separator appears. If both
        // are blank, the line is hidden.
        binding.tvSub.text = listOf(d.code, d.department).filter { it.isNotBlank() }.joinToString(" · ")
        binding.tvSub.isVisible = binding.tvSub.text.isNotBlank()

        // A null overall score shows "—" and an empty rating bar. For example, 4.25 is shown as
        // "4.2" or "4.3", depending on how the format rounds.
        binding.tvScore.text = d.overall?.let { "%.1f".format(it) } ?: "—"
        binding.ratingBar.rating = (d.overall ?: 0.0).toFloat()
        binding.tvCount.text = "${d.ugcCount} 人评分"

        // 任课老师（取第一位展示为横幅，点开跳老师详情）
        val firstTeacher = d.teachers.firstOrNull()
        binding.teacherLine.isVisible = firstTeacher != null
        if (firstTeacher != null) {
            // The avatar shows only the first character of the teacher's name.
            binding.tvTeacherAvatar.text = firstTeacher.name.take(1)
            binding.tvTeacherLine.text = buildString {
                append("任课教师：").append(firstTeacher.name)
                firstTeacher.overall?.let { append(" · 教师评分 ★").append("%.1f".format(it)) }
            }
            binding.teacherLine.setOnClickListener {
                // The teacher page is keyed by the normalized teacher name, not by an id from the
                // response.
                TeacherDetailActivity.start(
                    this, RatingRepository.normKey(firstTeacher.name)
                )
            }
        }

        // 标签
        if (d.tags.isNotEmpty()) {
            binding.tagsCard.isVisible = true
            // At most 8 tags are listed, each as its name followed by its count.
            binding.tvTags.text = d.tags.take(8).joinToString(" · ") { "${it.name} ${it.count}" }
        } else binding.tagsCard.isVisible = false

        // 我的评价卡
        renderMyCard(d.myReview)

        // 评价列表
        binding.tvReviewsTitle.text = "同学评价 (${d.reviews.total})"
        // The list is cleared first because load() runs again after every sheet dismissal, and the
        // items would otherwise be duplicated.
        binding.linearReviews.removeAllViews()
        val inf = LayoutInflater.from(this)
        for (r in d.reviews.items) {
            val item = ItemRatingBinding.inflate(inf, binding.linearReviews, false)
            item.tvAuthor.text = r.author
            item.tvTime.text = formatTime(r.createdAt)
            item.ratingItemStars.rating = r.score.toFloat()
            item.tvContent.text = r.content ?: "（仅打分，未留言）"
            item.tvContent.isVisible = !r.content.isNullOrBlank()
            binding.linearReviews.addView(item.root)
        }
        binding.tvReviewsEmpty.isVisible = d.reviews.items.isEmpty()
    }

    private fun renderMyCard(my: MyReview?) {
        if (my == null) { binding.myCard.isVisible = false; return }
        binding.myCard.isVisible = true
        // 状态映射：pending/rejected/hidden，其余状态按已通过显示
        val (statusLabel, bgRes, fgRes) = when (my.status) {
            "hidden"  -> Triple("已下架", R.drawable.bg_chip_neutral, R.color.text_muted)
            "pending" -> Triple("审核中", R.drawable.bg_chip_warn, R.color.status_warn)
            "rejected"-> Triple("未通过", R.drawable.bg_chip_fail, R.color.status_fail)
            else      -> Triple("已通过", R.drawable.bg_chip_ok,   R.color.status_ok)
        }
        binding.tvMyStatus.text = statusLabel
        binding.tvMyStatus.setBackgroundResource(bgRes)
        binding.tvMyStatus.setTextColor(getColor(fgRes))

        // A review with a score but no text shows a score-only message instead.
        binding.tvMyContent.text = my.content ?: "（仅打分 ${my.score} 星，未留言）"
        // The reason text is always set, but it is shown only for a rejected review that has a
        // non-blank reason.
        binding.tvMyReason.isVisible = my.status == "rejected" && !my.rejectReason.isNullOrBlank()
        binding.tvMyReason.text = "未通过原因：${my.rejectReason ?: ""}"
        binding.tvMyHint.text = when (my.status) {
            "pending" -> "审核通过后公开展示 · 通常 24 小时内"
            "visible" -> "已在公开列表匿名展示 · 可随时修改重提"
            "rejected"-> "修改后可重新提交审核"
            else      -> "内容已被管理台下架"
        }
        // Editing is offered only for these three statuses. Hidden reviews and any unknown status
        // cannot be edited.
        binding.btnMyEdit.isVisible = my.status == "pending" || my.status == "visible" || my.status == "rejected"
    }

    /**
     * The first 10 characters are kept as the date, and characters 11–15 as the time when the
     * string has at least 16 characters. A string shaped like "YYYY-MM-DDTHH:MM:SSZ" becomes
     * "YYYY-MM-DD HH:MM". Strings shorter than 10 characters are returned unchanged.
     */
    private fun formatTime(iso: String): String {
        if (iso.length < 10) return iso
        val d = iso.substring(0, 10)
        val t = if (iso.length >= 16) iso.substring(11, 16) else ""
        return if (t.isBlank()) d else "$d $t"
    }

    companion object {
        private const val EXTRA_KEY = "key"
        /**
         * The only way in that sets the course key extra. Without that extra, onCreate finishes
         * immediately.
         */
        fun start(ctx: Context, courseKey: String) {
            ctx.startActivity(Intent(ctx, CourseRatingActivity::class.java).putExtra(EXTRA_KEY, courseKey))
        }
    }
}
