/*
 * Exposes the course repository's state to the UI and turns the raw course list into a filtered,
 * sorted view. Setter methods replace fields of one immutable filter value held in a
 * MutableStateFlow. filteredCourses recombines courses, that filter, the cart selection, student
 * info and rating aggregates whenever any of them emits. Cart and grab actions forward to
 * CourseRepository; startGrab and precheckCart first drop courses already marked successful. Text
 * helpers read the repository's latest grab attempt state on demand.
 */
package com.peldalia.qiangke.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabAttemptInfo
import com.peldalia.qiangke.data.model.GrabFailureType
import com.peldalia.qiangke.data.model.GrabStats
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.data.model.Priority
import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.data.repository.RatingRepository
import com.peldalia.qiangke.util.CourseOpenStateFilter
import com.peldalia.qiangke.util.PlanCourseMatcher
import com.peldalia.qiangke.util.ScheduleParser
import com.peldalia.qiangke.util.WeekSegments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    /**
     * CourseRepository is referenced without construction, so every instance of this view model
     * reads and writes the same underlying flows.
     */
    private val repo = CourseRepository

    val courses: StateFlow<List<Course>> = repo.courses
    val selected: StateFlow<Set<String>> = repo.selected
    val grabStatusMap: StateFlow<Map<String, GrabStatus>> = repo.grabStatusMap
    val grabAttemptInfoMap: StateFlow<Map<String, GrabAttemptInfo>> = repo.grabAttemptInfoMap
    val grabStats: StateFlow<GrabStats> = repo.grabStats
    val isGrabbing: StateFlow<Boolean> = repo.isGrabbing
    val precheckRunning: StateFlow<Boolean> = repo.precheckRunning
    val precheckSummary: StateFlow<String> = repo.precheckSummary
    val isLoadingCourses: StateFlow<Boolean> = repo.isLoadingCourses
    val studentInfo: StateFlow<StudentInfo> = repo.studentInfo

    /**
     * Holds every filter option in one value. Each setter copies it with one field changed, so the
     * other choices survive and filteredCourses re-runs once per change.
     */
    private val _filterState = MutableStateFlow(FilterState())
    val filterState: StateFlow<FilterState> = _filterState

    fun setSearch(q: String) {
        _filterState.value = _filterState.value.copy(searchQuery = q)
    }

    fun setCategory(cat: String) {
        _filterState.value = _filterState.value.copy(category = cat)
    }

    fun setOpenStateFilter(filter: String) {
        _filterState.value = _filterState.value.copy(openStateFilter = filter)
    }

    fun setSortBy(sort: String) {
        _filterState.value = _filterState.value.copy(sortBy = sort)
    }

    /**
     * Replaces the dialog-level fields in one assignment and leaves searchQuery, category,
     * openStateFilter and sortBy untouched. The time parameters default to "全部", which the
     * pipeline treats as no restriction, and both flags default to off.
     */
    fun applyFilter(
        priority: Priority?,
        credit: String,
        rating: String,
        teacher: String,
        code: String,
        campus: String,
        showExcluded: Boolean,
        timeDay: String = "全部",
        timePeriod: String = "全部",
        timeWeeks: String = "全部",
        avoidConflicts: Boolean = false,
        planUnpassedOnly: Boolean = false
    ) {
        _filterState.value = _filterState.value.copy(
            priority = priority,
            creditFilter = credit,
            ratingFilter = rating,
            teacherQuery = teacher,
            codeQuery = code,
            campus = campus,
            showExcluded = showExcluded,
            timeDay = timeDay,
            timePeriod = timePeriod,
            timeWeeks = timeWeeks,
            avoidConflicts = avoidConflicts,
            planUnpassedOnly = planUnpassedOnly
        )
    }

    /**
     * Restores every field, including search, category and sort, to FilterState's defaults.
     */
    fun resetFilter() {
        _filterState.value = FilterState()
    }

    /**
     * Re-evaluated on Dispatchers.Default whenever any of the five inputs emits. Each filter
     * narrows the previous result, and the final sort is the lambda's value. The upstream stops
     * five seconds after the last collector leaves, and the initial value is an empty list.
     */
    val filteredCourses: StateFlow<List<Course>> = combine(
        courses, _filterState, selected, studentInfo, RatingRepository.courseAggs
    ) { list, f, sel, info, aggs ->
        // 用评教聚合数据覆盖课程评分
        val withAggs = if (aggs.isNotEmpty()) {
            // A course whose normalized name has an aggregate takes that score and count; the
            // rating filter and the rating sort below then see the overridden value.
            list.map { c ->
                val agg = aggs[RatingRepository.normKey(c.name)]
                if (agg != null) c.copy(rating = agg.score, ratingCount = agg.count) else c
            }
        } else list
        // 过滤被排除的课程（除非用户勾了显示）
        var result = withAggs
        if (!f.showExcluded) result = result.filter { !it.isExcluded }
        // 只显示培养方案未通过课程：无待修课时返回空列表
        if (f.planUnpassedOnly) {
            // Only unpassed plan courses supply match keys, so if every plan course is passed the
            // list becomes empty rather than unfiltered.
            val pending = info.planCourses.filter { !it.passed }
            val pendingKeys = PlanCourseMatcher.keysOf(pending)
            result = if (pendingKeys.isEmpty()) emptyList() else result.filter { c -> matchesPlan(c, pendingKeys) }
        }
        // 培养方案分类筛选：该分类无匹配键时返回空列表
        if (f.category != "全部") {
            val categoryKeys = PlanCourseMatcher.keysForCategory(info.planCourses, f.category)
            result = if (categoryKeys.isEmpty()) {
                emptyList()
            } else {
                result.filter { course -> matchesPlan(course, categoryKeys) }
            }
        }
        if (f.openStateFilter != "全部") {
            result = result.filter { CourseOpenStateFilter.matches(it, f.openStateFilter) }
        }
        if (f.searchQuery.isNotBlank()) {
            // The search is case-insensitive and matches a substring of name, teacher or code; a
            // query of " Math " is trimmed and lowered to "math".
            val q = f.searchQuery.trim().lowercase()
            result = result.filter {
                it.name.lowercase().contains(q) || it.teacher.lowercase().contains(q) ||
                        it.courseCode.lowercase().contains(q)
            }
        }
        if (f.teacherQuery.isNotBlank()) {
            val q = f.teacherQuery.trim().lowercase()
            result = result.filter { it.teacher.lowercase().contains(q) }
        }
        if (f.codeQuery.isNotBlank()) {
            // Both sides are uppercased, so "ab1" finds a course whose code contains "AB1".
            val q = f.codeQuery.trim().uppercase()
            result = result.filter { it.courseCode.uppercase().contains(q) }
        }
        if (f.campus != "全部") {
            result = result.filter { it.campus == f.campus }
        }
        f.priority?.let { p ->
            result = result.filter { it.priority == p }
        }
        // Strips an optional 学分 suffix, so "2学分" and "2" both select 1.5 ≤ credits < 2.5. A
        // 2.0-credit course passes, while 2.5 falls into band 3. Any other value applies no credit
        // filter.
        when (f.creditFilter.trim().removeSuffix("学分").trim()) {
            "1" -> result = result.filter { it.credits < 1.5f }
            "2" -> result = result.filter { it.credits >= 1.5f && it.credits < 2.5f }
            "3" -> result = result.filter { it.credits >= 2.5f }
        }
        // Labels other than these two leave ratings unfiltered.
        when (f.ratingFilter) {
            "4.5+" -> result = result.filter { it.rating >= 4.5f }
            "4.0+" -> result = result.filter { it.rating >= 4.0f }
        }
        // 时间筛选：星期 + 上课节次 + 周次
        val wantedDay = if (f.timeDay == "全部") null else ScheduleParser.parseDay(f.timeDay)
        // Takes the first "a-b" pair in the period label, so "3-5节" gives 3..5. A label without
        // such a pair leaves the period unrestricted.
        val wantedPeriodRange = Regex("(\\d+)\\s*-\\s*(\\d+)").find(f.timePeriod)?.let {
            it.groupValues[1].toInt()..it.groupValues[2].toInt()
        }
        val wantedWeeks = WeekSegments.weeksForLabel(f.timeWeeks)
        // A course passes when at least one parsed slot satisfies every active constraint at the
        // same time.
        if (wantedDay != null || wantedPeriodRange != null || wantedWeeks != null) {
            result = result.filter { course ->
                ScheduleParser.parse(course.schedule).any { slot ->
                    if (wantedDay != null && slot.day != wantedDay) return@any false
                    // Overlap test: a slot covering periods 4-6 passes against 3..5 because 4 ≤ 5
                    // and 6 ≥ 3, while a slot 6-7 fails because 6 > 5.
                    if (wantedPeriodRange != null && (slot.startPeriod > wantedPeriodRange.last || slot.endPeriod < wantedPeriodRange.first)) return@any false
                    if (!WeekSegments.slotMatches(slot.weeks, wantedWeeks)) return@any false
                    true
                }
            }
        }
        // 避免时间冲突：已勾选的课作为已占用时间，排除与之冲突的未勾选课
        if (f.avoidConflicts) {
            // Occupied time comes from the full course list, not the filtered one, so selected
            // courses hidden by other filters still exclude conflicting courses. Selected courses
            // themselves are always kept.
            val occupied = courses.value.filter { sel.contains(it.id) }.flatMap { ScheduleParser.parse(it.schedule) }
            result = result.filter { c ->
                sel.contains(c.id) || !ScheduleParser.hasConflict(ScheduleParser.parse(c.schedule), occupied)
            }
        }
        // The named keys sort descending. Any other key orders by the priority enum's declaration
        // order, then by higher rating first.
        when (f.sortBy) {
            "rating" -> result.sortedByDescending { it.rating }
            "credits" -> result.sortedByDescending { it.credits }
            "seats" -> result.sortedByDescending { it.availableSeats }
            else -> result.sortedWith(compareBy<Course> { it.priority.ordinal }.thenByDescending { it.rating })
        }
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun toggleSelect(id: String) {
        repo.toggleSelect(id)
    }

    fun selectAllVisible() {
        // Reads the flow's current value, so it selects whatever list was last computed.
        repo.selectAll(filteredCourses.value.map { it.id })
    }

    fun removeFromCart(id: String) {
        repo.removeFromCart(id)
    }

    fun clearCart() {
        repo.clearCart()
    }

    /** 抢课前，剔除已抢到和确认已满员的课程 */
    fun startGrab() {
        // Known-full flags come from the cached course list. Those courses and already successful
        // ones are skipped, and the remaining ids are passed on even when none remain.
        val cachedKnownFullIds = courses.value
            .filter { it.isKnownFull }
            .map { it.id }
            .toSet()
        val ids = selected.value.filter { id ->
            grabStatusMap.value[id] != GrabStatus.SUCCESS && !cachedKnownFullIds.contains(id)
        }
        // Launched in viewModelScope, so the grab coroutine is cancelled when this view model is
        // cleared.
        viewModelScope.launch {
            repo.grabCourses(ids)
        }
    }

    fun retryFailed() {
        repo.retryFailed()
    }

    fun precheckCart() {
        val ids = selected.value.filter { id ->
            grabStatusMap.value[id] != GrabStatus.SUCCESS
        }
        // Unlike startGrab, known-full courses stay in the precheck, and an empty list returns
        // without launching anything.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            repo.precheckCart(ids)
        }
    }

    fun grabReadinessText(): String = repo.grabReadinessText()

    fun grabAttemptText(courseId: String): String {
        // Returns an empty string when there is no attempt or its message is blank. A successful
        // course shows the raw message, and retryable failures append the attempt count. Business
        // failures and the no-failure type show the message alone; everything else adds a hint to
        // check the network or log in again.
        val attempt = repo.grabAttemptInfoMap.value[courseId] ?: return ""
        if (attempt.lastMessage.isBlank()) return ""
        if (grabStatusMap.value[courseId] == GrabStatus.SUCCESS) return attempt.lastMessage
        return when {
            attempt.retryable -> "${attempt.lastMessage} · 已按退避策略重试 ${attempt.attempts} 次"
            attempt.failureType == GrabFailureType.BUSINESS || attempt.failureType == GrabFailureType.NONE -> attempt.lastMessage
            else -> "${attempt.lastMessage} · 建议检查网络或重新登录"
        }
    }

    val openStateCounts: StateFlow<OpenStateCounts> = repo.courses
        .map { courseList ->
            val notOpened = courseList.count { it.notOpened }
            // The first value counts courses not flagged notOpened, so 10 courses with 3 unopened
            // give 7 and 3.
            OpenStateCounts(courseList.size - notOpened, notOpened)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), OpenStateCounts())

    fun loadCoursesFromServer() {
        repo.loadCoursesFromServer()
    }

    fun loadStudentInfo(force: Boolean = false) {
        repo.loadStudentInfo(force)
    }

    fun loadMyTimetable() {
        repo.loadMyTimetable()
    }

    fun getCartCourses(): List<Course> {
        val selectedIds = selected.value
        if (selectedIds.isEmpty()) return emptyList()
        // Maps each id in planOrder to its position. Courses absent from that list rank
        // Int.MAX_VALUE, and because sortedWith is stable they keep their catalogue order after
        // the planned ones.
        val rank = repo.planOrder.value.withIndex().associate { (i, id) -> id to i }
        return courses.value.filter { it.id in selectedIds }
            .sortedWith(compareBy<Course>({ rank[it.id] ?: Int.MAX_VALUE }, { 0 }))
    }

    fun moveInCart(courseId: String, delta: Int) {
        repo.movePlanItem(courseId, delta)
    }

    /**
     * Both plan filters in filteredCourses go through this single delegate to PlanCourseMatcher.
     */
    fun matchesPlan(course: Course, pendingKeys: Set<String>): Boolean =
        PlanCourseMatcher.matches(course, pendingKeys)
}
