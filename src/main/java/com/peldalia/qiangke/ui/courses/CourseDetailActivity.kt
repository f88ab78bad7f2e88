/*
 * Shows one course passed in through the intent, fills the views from it, and fetches fuller data
 * when its schedule or location is blank. The fetch chain is loadAuthoritativeDetail, then
 * loadSectionAndTime if that call fails or yields neither schedule nor location. Repository
 * callbacks hop to the UI thread before touching views. applyDetail writes the result into the
 * views and into CourseRepository. When the "campus.rating" flag is on, the capacity line is
 * redrawn with rating figures whenever either rating map emits while the screen is started.
 */
package com.peldalia.qiangke.ui.courses

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.peldalia.qiangke.R
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.CourseDetail
import com.peldalia.qiangke.data.model.Priority
import com.peldalia.qiangke.data.model.ScheduleEntry
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.repository.CourseApiRepository
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.RatingRepository
import com.peldalia.qiangke.databinding.ActivityCourseDetailBinding
import com.peldalia.qiangke.ui.rating.RatingListActivity
import kotlinx.coroutines.launch

/**
 * 课程详情页：展示课程完整信息，从 JWC 系统拉取权威排课数据。
 */
class CourseDetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything reads it; every later method reaches views through it.
     */
    private lateinit var binding: ActivityCourseDetailBinding
    /**
     * Set once in onCreate; renderRatingLine and loadSectionAndTime read it instead of taking the
     * course as a parameter.
     */
    private lateinit var currentCourse: Course

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityCourseDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // With no "course" extra the activity finishes and returns early, so nothing below runs
        // against the uninitialized lateinit.
        currentCourse = intent.getParcelableExtra("course") ?: run {
            finish()
            return
        }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = currentCourse.name

        bindCourse(currentCourse)
        bindRatingEntry(currentCourse)

        // The network fetch runs only when one of the two fields is blank; otherwise the values
        // already carried by the Course stay on screen.
        if (currentCourse.schedule.isBlank() || currentCourse.location.isBlank()) {
            loadAuthoritativeDetail(currentCourse)
        }
    }

    /**
     * 详情页轻量入口：一句话容量 + 评分计数，点击跳全部评价。
     */
    private fun bindRatingEntry(course: Course) {
        val ctx = applicationContext
        // With the flag off, the summary line keeps the text bindCourse wrote, and no click
        // listener is attached to it or to the teacher view.
        if (!ConfigRepository.isFlagOn(ctx, "campus.rating")) return
        RatingRepository.prefetchCourses(ctx, listOf(course.name))
        // "未知" is treated like a blank teacher, so no teacher prefetch is made for it.
        if (course.teacher.isNotBlank() && course.teacher != "未知") {
            RatingRepository.prefetchTeacher(ctx, course.teacher)
        }
        // 同时观察课程评分与教师评分，任一变化都重绘摘要行
        lifecycleScope.launch {
            // Collectors are cancelled when the screen stops and restarted when it starts again.
            // Each emission triggers a full redraw that reads the current value of both maps, so
            // it does not matter which flow fired.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    RatingRepository.courseAggs.collect {
                        renderRatingLine()
                    }
                }
                launch {
                    RatingRepository.teacherAggs.collect {
                        renderRatingLine()
                    }
                }
            }
        }
    }

    private fun renderRatingLine() {
        val course = currentCourse
        // A capacity of zero or less means there are no seat figures, so the fallback sentence is
        // shown instead.
        val capacityText = if (course.capacity > 0) {
            val remain = course.availableSeats
            "已选 ${course.enrolled} / 总容量 ${course.capacity}  余 ${remain} 位"
        } else {
            "容量数据以教务系统为准"
        }
        // Both lookups go through normKey, so the map keys must have been built with the same
        // normalization.
        val agg = RatingRepository.courseAggs.value[RatingRepository.normKey(course.name)]
        val t = RatingRepository.teacherAggs.value[RatingRepository.normKey(course.teacher)]
        val extra = StringBuilder(capacityText)
        // A course rating with a positive count wins; the teacher's overall score is shown only
        // when no such course rating exists. For example, a score of 4.37 prints as "4.4".
        if (agg != null && agg.count > 0) {
            extra.append("  ·  老师评分 ").append(String.format("%.1f", agg.score))
                .append("分（").append(agg.count).append("人）")
        } else if (t?.overall != null && t.count > 0) {
            extra.append("  ·  任课教师评分 ").append(String.format("%.1f", t.overall))
                .append("分（").append(t.count).append("人）")
        }
        extra.append("  ›")
        binding.tvDetailRatingCount.text = extra.toString()
        // This runs on every redraw; each call replaces the previous listener rather than adding
        // another.
        binding.tvDetailRatingCount.setOnClickListener {
            RatingListActivity.start(this, "course", course.name)
        }
        if (course.teacher.isNotBlank() && course.teacher != "未知") {
            binding.tvDetailTeacher.setOnClickListener {
                RatingListActivity.start(this, "teacher", course.teacher)
            }
        }
    }

    private fun bindCourse(course: Course) {
        binding.tvDetailName.text = course.name
        binding.tvDetailTeacher.text = course.teacher
        // Whole credit values drop the decimal: 3.0 shows "3 学分", while 2.5 shows "2.5 学分".
        binding.tvDetailCredits.text = if (course.credits == course.credits.toInt().toFloat())
            "${course.credits.toInt()} 学分" else "${course.credits} 学分"
        binding.tvDetailCategory.text = course.category.ifBlank { "未分类" }
        binding.tvDetailCode.text = course.courseCode
        binding.tvDetailCampus.text = course.campus.ifBlank { "待定" }
        binding.tvDetailSchedule.text = course.schedule.ifBlank { "暂无" }
        binding.tvDetailLocation.text = course.location.ifBlank { "暂无" }

        if (course.capacity > 0) {
            // This line shows only the rating count. renderRatingLine overwrites it with the score
            // once the rating flows emit.
            val ratingInfo = if (course.ratingCount > 0) "  ·  老师评分 ${course.ratingCount}人" else ""
            val summary = "已选 ${course.enrolled} / 总容量 ${course.capacity}  余 ${course.availableSeats} 位" + ratingInfo
            binding.tvDetailRatingCount.text = summary

            // The percentage is truncated and clamped. For example, 45 of 60 gives 75, while 70 of
            // 60 gives 116, which is clamped to 100.
            val percentage = ((course.enrolled.toFloat() / course.capacity) * 100).toInt().coerceIn(0, 100)
            binding.progressDetail.progress = percentage
            binding.tvDetailCapacity.text = getString(R.string.course_capacity_detail_format,
                course.enrolled, course.capacity, percentage)
            binding.cardCapacity.visibility = View.VISIBLE
            binding.rowDetailStatus.visibility = View.VISIBLE
        } else {
            binding.tvDetailRatingCount.text = "容量数据以教务系统为准"
            binding.cardCapacity.visibility = View.GONE
            binding.rowDetailStatus.visibility = View.GONE
        }

        // Placeholder that stays until applyDetail receives a non-blank department.
        binding.tvDetailDepartment.text = "—"
        if (course.reason.isNotBlank()) {
            binding.tvDetailReason.text = course.reason
            binding.cardReason.visibility = View.VISIBLE
        } else {
            binding.cardReason.visibility = View.GONE
        }

        // The when has no else branch, so as an expression it compiles only because these four
        // branches cover every Priority constant.
        val (label, bgColor, fgColor) = when (course.priority) {
            Priority.URGENT -> Triple("紧缺必选", R.color.priority_urgent_bg, R.color.priority_urgent_fg)
            Priority.HIGH -> Triple("强烈推荐", R.color.priority_high_bg, R.color.priority_high_fg)
            Priority.NORMAL -> Triple("正常选修", R.color.priority_normal_bg, R.color.priority_normal_fg)
            Priority.ELECTIVE -> Triple("拓展选修", R.color.priority_elective_bg, R.color.priority_elective_fg)
        }
        binding.chipDetailPriority.text = label
        binding.chipDetailPriority.setChipBackgroundColorResource(bgColor)
        binding.chipDetailPriority.setTextColor(ContextCompat.getColor(this, fgColor))
    }

    private fun loadAuthoritativeDetail(course: Course) {
        val xh = course.courseCode
        // Strips the "jwc_<code>_" prefix from the id. For example, id "jwc_A1_07" with code "A1"
        // gives "07". An id without that prefix is passed through unchanged.
        val xkkh = course.id.removePrefix("jwc_${xh}_").takeIf { it.isNotEmpty() } ?: ""
        // With no course code nothing is requested, and the views keep the "暂无" text from
        // bindCourse.
        if (xh.isBlank()) return

        // These placeholders also act as markers: loadSectionAndTime's error path only replaces
        // views that still contain "加载中".
        binding.tvDetailSchedule.text = "加载中…"
        binding.tvDetailLocation.text = "加载中…"

        CourseApiRepository.loadCourseDetail(xh, xkkh, object : CourseApiRepository.CourseDetailCallback {
            override fun onDetailLoaded(detail: CourseDetail) {
                runOnUiThread {
                    val hasSchedule = applyDetail(detail, course)
                    // The second request is made only when applyDetail found neither a schedule
                    // nor a location.
                    if (!hasSchedule) loadSectionAndTime()
                }
            }

            override fun onError(message: String) {
                runOnUiThread {
                    // 即使报错，也尝试用时间段信息兜底
                    loadSectionAndTime()
                }
            }
        })
    }

    private fun loadSectionAndTime() {
        // This request takes no course arguments; its result is applied against currentCourse.
        CourseApiRepository.loadSectionAndTime(object : CourseApiRepository.CourseDetailCallback {
            override fun onDetailLoaded(detail: CourseDetail) {
                runOnUiThread {
                    applyDetail(detail, currentCourse)
                }
            }

            override fun onError(message: String) {
                runOnUiThread {
                    // Only a view still showing the loading text is changed, so a value already
                    // written by applyDetail is not overwritten.
                    if (isLoadingText(binding.tvDetailSchedule.text?.toString())) {
                        binding.tvDetailSchedule.text = "暂无（无法连接教务系统）"
                    }
                    if (isLoadingText(binding.tvDetailLocation.text?.toString())) {
                        binding.tvDetailLocation.text = "暂无"
                    }
                }
            }
        })
    }

    private fun isLoadingText(s: String?): Boolean = s?.contains("加载中") == true

    /** 把 [CourseDetail] 应用到 UI；返回 true 表示得到了上课时间或地点。 */
    private fun applyDetail(detail: CourseDetail, course: Course): Boolean {
        // A non-empty scheduleList takes precedence over the raw strings. The schedule and
        // location texts then each get one line per entry, in the same order, so their lines
        // correspond.
        val hasStructured = detail.scheduleList.isNotEmpty()
        var hadAuthoritative = false

        val resolvedSchedule = if (hasStructured) {
            detail.scheduleList.joinToString("\n") { entry ->
                formatTime(entry)
            }
        } else {
            detail.rawSchedule.takeIf { it.isNotBlank() } ?: ""
        }

        val resolvedLocation = if (hasStructured) {
            detail.scheduleList.joinToString("\n") { entry ->
                formatLocation(entry)
            }
        } else {
            detail.rawLocation.takeIf { it.isNotBlank() } ?: ""
        }

        // Campus precedence is the first entry with a non-blank campus, then detail.campus, then
        // the course's own campus, which may itself be blank.
        val resolvedCampus = detail.scheduleList.firstOrNull { !it.campus.isNullOrBlank() }?.campus
            ?: detail.campus?.takeIf { it.isNotBlank() }
            ?: course.campus

        if (resolvedSchedule.isNotBlank()) {
            binding.tvDetailSchedule.text = resolvedSchedule
            hadAuthoritative = true
        } else {
            binding.tvDetailSchedule.text = "暂无"
        }

        if (resolvedLocation.isNotBlank()) {
            binding.tvDetailLocation.text = resolvedLocation
            hadAuthoritative = true
        } else {
            binding.tvDetailLocation.text = "暂无"
        }

        // The campus view is touched only when a different, non-blank campus was found; otherwise
        // bindCourse's text remains.
        if (resolvedCampus.isNotBlank() && resolvedCampus != course.campus) {
            binding.tvDetailCampus.text = resolvedCampus
        }

        // Credits, category and department override the bound values only when the detail actually
        // carries them.
        if (detail.credits > 0) {
            binding.tvDetailCredits.text = if (detail.credits == detail.credits.toInt().toFloat())
                "${detail.credits.toInt()} 学分" else "${detail.credits} 学分"
        }
        if (detail.category.isNotBlank()) {
            binding.tvDetailCategory.text = detail.category
        }
        if (detail.department.isNotBlank()) {
            binding.tvDetailDepartment.text = detail.department
        }

        // This runs on every call, keyed by course id, with whatever was resolved, including empty
        // strings and the detail's own capacity and enrolled figures.
        CourseRepository.updateCourseDetail(
            course.id,
            resolvedSchedule,
            resolvedLocation,
            resolvedCampus,
            detail.capacity,
            detail.enrolled
        )
        return hadAuthoritative
    }

    /**
     * For example, day "周一", periods "1-2节" and weeks "1-16周" give "周一 1-2节 (1-16周)". Blank parts
     * are omitted together with their separators.
     */
    private fun formatTime(e: ScheduleEntry): String {
        val weeks = e.weekInfo.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
        val periods = e.periodRange.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
        return "${e.dayOfWeek}$periods$weeks"
    }

    /**
     * A missing classroom becomes "待定教室", and a campus is appended in brackets only when present,
     * for example "周一: A101 [东区]".
     */
    private fun formatLocation(e: ScheduleEntry): String {
        val room = e.classroom?.takeIf { it.isNotBlank() } ?: "待定教室"
        val campus = e.campus?.takeIf { it.isNotBlank() }?.let { " [$it]" } ?: ""
        return "${e.dayOfWeek}: $room$campus"
    }

    /**
     * The toolbar's up arrow simply closes this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
