/*
 * Shows a list of teachers or courses with their ratings, switched by two tabs, filtered by a
 * search box and ordered by sort chips. The mode, query and sort fields hold the current view;
 * every tab switch, chip click or debounced keystroke updates them and then calls load. load
 * copies those three values, cancels any earlier request, fetches on the IO dispatcher and hands
 * the result to DiscoveryAdapter. The adapter shows teacher cards or course cards depending on
 * which list it was given, and card taps open the detail screen for that item's key.
 */
package com.peldalia.qiangke.ui.trating

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.WindowCompat
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.data.remote.CourseListItem
import com.peldalia.qiangke.data.remote.TeacherListItem
import com.peldalia.qiangke.databinding.ActivityTeacherRatingBinding
import com.peldalia.qiangke.databinding.ItemCourseCardBinding
import com.peldalia.qiangke.databinding.ItemTeacherCardBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 评分功能发现入口：双 Tab（教师 / 课程）+ 搜索 + 排序 + 卡片列表，默认按综合评分排序。
 * 受 campus.rating 开关控制：关闭时直接提示并退出。
 */
class TeacherRatingActivity : AppCompatActivity() {
    /**
     * Starts the screen from any Context without extras, because all state begins at its defaults.
     */
    companion object {
        fun start(ctx: Context) = ctx.startActivity(Intent(ctx, TeacherRatingActivity::class.java))
    }

    private lateinit var binding: ActivityTeacherRatingBinding
    private lateinit var adapter: DiscoveryAdapter
    /**
     * Only "teacher" and "course" are compared anywhere, so any other value behaves as course
     * mode.
     */
    private var mode = "teacher"   // teacher / course
    private var query = ""
    private var sort = "overall"
    /**
     * searchJob holds the pending debounced search so the next keystroke can cancel it, and
     * loadJob holds the request in flight so a newer load can replace it.
     */
    private var searchJob: Job? = null
    private var loadJob: Job? = null

    // 教师/课程排序选项：排序 key 到显示名。
    private val teacherSorts = listOf("overall" to "综合评分", "count" to "评价人数", "teaching" to "教学水平", "grading" to "给分质量")
    /**
     * The "teacher" key exists only in the course list, so a sort key cannot be carried across
     * tabs unchanged.
     */
    private val courseSorts = listOf("overall" to "综合评分", "count" to "评价人数", "teacher" to "任课教师评分")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityTeacherRatingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The flag is checked before the toolbar, adapter and listeners are set up, so a disabled
        // screen sends no request.
        if (!ConfigRepository.isFlagOn(applicationContext, "campus.rating")) {
            Toast.makeText(this, "评分功能暂时关闭", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        adapter = DiscoveryAdapter(
            onTeacherClick = { TeacherDetailActivity.start(this, it.key) },
            onCourseClick = { CourseRatingActivity.start(this, it.key) }
        )
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter

        // The initial selection matches the default mode "teacher", because switchTab only updates
        // selection when the mode changes.
        binding.btnTabTeacher.isSelected = true
        binding.btnTabTeacher.setOnClickListener { switchTab("teacher") }
        binding.btnTabCourse.setOnClickListener { switchTab("course") }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each keystroke cancels the previous delay, so only text left unchanged for 300
                // ms reaches load.
                searchJob?.cancel()
                searchJob = lifecycleScope.launch {
                    // 300ms 防抖后按新关键词重新拉取列表
                    delay(300)
                    // The query is trimmed, so "  张 " and "张" produce the same request.
                    query = s?.toString()?.trim().orEmpty()
                    load()
                }
            }
        })
        renderSortChips()
        load()
    }

    private fun switchTab(next: String) {
        // Tapping the tab that is already active keeps the current query, sort and list.
        if (next == mode) return
        mode = next
        binding.btnTabTeacher.isSelected = mode == "teacher"
        binding.btnTabCourse.isSelected = mode == "course"
        query = ""
        // Clearing the field passes through the text watcher, so a debounced reload with the empty
        // query can follow the immediate load below.
        binding.etSearch.setText("")
        binding.etSearch.hint = if (mode == "teacher") "搜索教师姓名 / 院系" else "搜索课程名 / 课程号"
        // The sort resets to "overall" because a key from one tab, such as "teaching", has no
        // entry in the other tab's options.
        sort = "overall"
        renderSortChips()
        load()
    }

    private fun renderSortChips() {
        // The chips are rebuilt from scratch each time, so both a tab switch and a sort change
        // redraw the selected state from the current sort.
        binding.sortRow.removeAllViews()
        val options = if (mode == "teacher") teacherSorts else courseSorts
        options.forEach { (k, label) ->
            val chip = layoutInflater.inflate(R.layout.item_sort_chip, binding.sortRow, false) as TextView
            chip.text = label
            chip.isSelected = k == sort
            chip.setOnClickListener {
                // Tapping the chip that is already selected does nothing, which avoids a redundant
                // request.
                if (sort != k) { sort = k; renderSortChips(); load() }
            }
            binding.sortRow.addView(chip)
        }
    }

    private fun load() {
        binding.progress.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        val appCtx = applicationContext   // 后台线程使用 ApplicationContext
        // The state is copied before launching, so a tab or sort change during the request cannot
        // mix parameters inside this request.
        val curMode = mode; val curQuery = query; val curSort = sort
        // Cancelling the earlier job keeps a slower, older response from overwriting the list for
        // the newest parameters.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            var teachers: List<TeacherListItem>? = null
            var courses: List<CourseListItem>? = null
            // 网络请求放到 IO 线程
            withContext(Dispatchers.IO) {
                if (curMode == "teacher") {
                    teachers = ControlPlaneClient.fetchTeacherList(appCtx, curQuery, curSort)?.items
                    courses = null
                } else {
                    teachers = null
                    courses = ControlPlaneClient.fetchCourseList(appCtx, curQuery, curSort)?.items
                }
            }
            binding.progress.visibility = View.GONE
            // Each branch leaves one list null on purpose, so both being null means the fetch or
            // its items came back null; this is told apart from an empty list.
            if (teachers == null && courses == null) {
                // 请求失败：与空列表区分，显式提示
                adapter.submit(null, null)
                binding.tvEmpty.text = "加载失败，检查网络后重试"
                binding.tvEmpty.visibility = View.VISIBLE
                return@launch
            }
            adapter.submit(teachers, courses)
            // The empty view is shown only when the active list has no items, for example a search
            // with no matches.
            binding.tvEmpty.visibility =
                if ((teachers?.isNotEmpty() == true) || (courses?.isNotEmpty() == true)) View.GONE else View.VISIBLE
        }
    }

    /** 同一 RecyclerView 根据当前数据绑定不同卡片布局（用 viewType 切换）。 */
    private class DiscoveryAdapter(
        private val onTeacherClick: (TeacherListItem) -> Unit,
        private val onCourseClick: (CourseListItem) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var teachers: List<TeacherListItem> = emptyList()
        private var courses: List<CourseListItem> = emptyList()
        /**
         * This flag decides the card type and item count together, so the two can never disagree.
         */
        private var showingTeachers = true

        fun submit(t: List<TeacherListItem>?, c: List<CourseListItem>?) {
            teachers = t ?: emptyList(); courses = c ?: emptyList()
            // The mode is inferred from which list is non-null; after a failure submit(null, null)
            // selects course mode with zero items.
            showingTeachers = t != null
            notifyDataSetChanged()
        }

        /**
         * All rows share one type at a time: 0 means teacher cards and 1 means course cards.
         */
        override fun getItemViewType(position: Int) = if (showingTeachers) 0 else 1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            return if (viewType == 0) {
                val b = ItemTeacherCardBinding.inflate(inf, parent, false)
                // The position is read at click time and skipped when it is NO_POSITION, for
                // example during a data refresh, so the lookup matches the current list.
                TeacherVH(b).also { vh -> b.card.setOnClickListener { vh.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onTeacherClick(teachers[it]) } } }
            } else {
                val b = ItemCourseCardBinding.inflate(inf, parent, false)
                CourseVH(b).also { vh -> b.card.setOnClickListener { vh.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onCourseClick(courses[it]) } } }
            }
        }
        override fun getItemCount() = if (showingTeachers) teachers.size else courses.size
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (showingTeachers) {
                val vh = holder as TeacherVH; val t = teachers[position]
                // The avatar shows the first character of the name and is empty if the name is
                // empty.
                vh.binding.tvAvatar.text = t.name.take(1)
                vh.binding.tvName.text = t.name
                // With no department and courseCount 2 this gives "带 2 门课"; with neither present
                // it falls back to a label chosen by hasBaseline.
                vh.binding.tvDept.text = buildString {
                    if (t.department.isNotBlank()) append(t.department)
                    if (t.courseCount > 0) { if (isNotEmpty()) append(" · "); append("带 ${t.courseCount} 门课") }
                    if (isEmpty()) append(if (t.hasBaseline) "公开评分基线" else "同学评价")
                }
                // A null overall shows "—" and an empty bar; 4.26 is displayed as "4.3".
                vh.binding.tvScore.text = t.overall?.let { "%.1f".format(it) } ?: "—"
                vh.binding.ratingBar.rating = (t.overall ?: 0.0).toFloat()
                vh.binding.tvCount.text = if (t.totalCount > 0) "${t.totalCount}人评分" else "暂无评分"
                vh.binding.tvTags.text = t.tags.take(3).joinToString(" · ") { "${it.name} ${it.count}" }
                // With baselineCount 12 and ugcCount 3 this reads "公开基线 12 人 + 同学评价 3 条"; when
                // both are 0 it invites the first review.
                vh.binding.tvSrc.text = buildString {
                    if (t.baselineCount > 0) append("公开基线 ${t.baselineCount} 人")
                    if (t.ugcCount > 0) { if (isNotEmpty()) append(" + "); append("同学评价 ${t.ugcCount} 条") }
                    if (isEmpty()) append("暂无公开评分 · 欢迎发首评")
                }
            } else {
                val vh = holder as CourseVH; val c = courses[position]
                vh.binding.tvName.text = c.name
                // Blank parts are dropped, so a course with only a code shows the code alone,
                // without a separator.
                vh.binding.tvDept.text = listOf(c.code, c.department).filter { it.isNotBlank() }.joinToString(" · ")
                // The teacher's star score is appended only when the referenced teacher has an
                // overall rating.
                vh.binding.tvTeacher.text = c.teacherRef?.let { t ->
                    "任课 ${t.name}" + (t.overall?.let { " ★${"%.1f".format(it)}" } ?: "")
                } ?: "暂无任课教师评分"
                // Visibility is set again on every bind because card views are recycled.
                vh.binding.tvTeacher.visibility = View.VISIBLE
                vh.binding.tvScore.text = c.overall?.let { "%.1f".format(it) } ?: "—"
                vh.binding.ratingBar.rating = (c.overall ?: 0.0).toFloat()
                vh.binding.tvCount.text = "${c.ugcCount}人评分"
                vh.binding.tvTags.text = c.tags.take(3).joinToString(" · ") { "${it.name} ${it.count}" }
                // Course cards hide the tag row when there are no tags, unlike teacher cards,
                // which leave it empty.
                vh.binding.tvTags.visibility = if (c.tags.isEmpty()) View.GONE else View.VISIBLE
            }
        }
        class TeacherVH(val binding: ItemTeacherCardBinding) : RecyclerView.ViewHolder(binding.root)
        class CourseVH(val binding: ItemCourseCardBinding) : RecyclerView.ViewHolder(binding.root)
    }
}
