package com.peldalia.qiangke.data.repository

import android.content.Context
import android.util.Log
import com.peldalia.qiangke.QiangKeApp
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.GrabAttemptInfo
import com.peldalia.qiangke.data.model.GrabFailureType
import com.peldalia.qiangke.data.model.GrabPlanItem
import com.peldalia.qiangke.data.model.GrabStats
import com.peldalia.qiangke.data.model.GrabStatus
import com.peldalia.qiangke.data.model.MyCourse
import com.peldalia.qiangke.data.model.OpenState
import com.peldalia.qiangke.data.model.PlanCourse
import com.peldalia.qiangke.data.model.Priority
import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.network.NetworkManager
import com.peldalia.qiangke.util.CourseCacheStore
import com.peldalia.qiangke.util.GrabPlanStore
import com.peldalia.qiangke.util.LoginPrefs
import com.peldalia.qiangke.util.ScheduleSlot
import com.peldalia.qiangke.util.StudentInfoCache
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 抢课仓库（单例）：课程列表、购物车、抢课状态、学生信息与我的课表。
 */
object CourseRepository {

    /**
     * Log tag used by every Log.d call in this object.
     */
    private const val TAG = "QiangKe-Repo"

    /**
     * Course list shown to the UI. It is internal so that other classes in the module can write
     * it. Every change made in this object publishes a new list instead of editing the current
     * one, so StateFlow collectors always get a fresh value.
     */
    internal val _courses = MutableStateFlow<List<Course>>(emptyList())
    val courses: StateFlow<List<Course>> = _courses

    /**
     * Course ids in the cart. Every method here copies the set, edits the copy and reassigns it.
     * Ids whose grab status is SUCCESS are kept out of toggles and bulk adds, and clearCart leaves
     * them in place.
     */
    private val _selected = MutableStateFlow<Set<String>>(emptySet())
    val selected: StateFlow<Set<String>> = _selected

    /**
     * Course id → grab status. A SUCCESS entry locks the id: toggleSelect and selectAll ignore it,
     * and clearCart keeps it in the cart.
     */
    internal val _grabStatusMap = MutableStateFlow<Map<String, GrabStatus>>(emptyMap())
    val grabStatusMap: StateFlow<Map<String, GrabStatus>> = _grabStatusMap

    /**
     * Course id → last attempt note. It is written only through markAttempt and retryFailed. Both
     * copy the map and republish it.
     */
    private val _grabAttemptInfoMap = MutableStateFlow<Map<String, GrabAttemptInfo>>(emptyMap())
    val grabAttemptInfoMap: StateFlow<Map<String, GrabAttemptInfo>> = _grabAttemptInfoMap

    /**
     * Summary counts for the stats card. updateStats replaces them, and retryFailed resets them to
     * a default GrabStats().
     */
    private val _grabStats = MutableStateFlow(GrabStats())
    val grabStats: StateFlow<GrabStats> = _grabStats

    /** 抢课流程是否正在进行（防重复点击） */
    private val _isGrabbing = MutableStateFlow(false)
    /**
     * Changed only through setGrabBusy and read through isGrabBusy. No method in this object flips
     * it by itself.
     */
    val isGrabbing: StateFlow<Boolean> = _isGrabbing

    /**
     * The fourth value is derived as total minus success minus fail. For example, total 5, success
     * 2 and fail 1 give 2. It is not clamped, so it goes negative if success plus fail exceeds
     * total.
     */
    private fun updateStats(total: Int, success: Int, fail: Int) {
        _grabStats.value = GrabStats(total, success, fail, total - success - fail)
    }

    /** 是否正在加载课程列表 */
    internal val _isLoadingCourses = MutableStateFlow(false)
    /**
     * Guard for loadCoursesFromServer. A second call while this is true returns without sending
     * another request.
     */
    val isLoadingCourses: StateFlow<Boolean> = _isLoadingCourses

    /**
     * An empty name is treated as "not loaded yet": loadStudentInfo then tries the disk cache
     * first and skips the TTL shortcut.
     */
    internal val _studentInfo = MutableStateFlow(StudentInfo())
    /** 学生信息（含培养方案完成度，用于自动排除已修完课程） */
    val studentInfo: StateFlow<StudentInfo> = _studentInfo

    /**
     * In demo mode, replaceCourse, dropCourse and reselectOldCourse edit this list directly
     * instead of calling the network.
     */
    internal val _myTimetable = MutableStateFlow<List<MyCourse>>(emptyList())
    /** 我的已选课表 */
    val myTimetable: StateFlow<List<MyCourse>> = _myTimetable

    /**
     * 当前学号（用于隔离课程 / 计划缓存）。
     */
    @Volatile
    var currentStudentId: String = ""

    /** 上次写盘缓存的时刻（轻量节流，避免批量上屏时频繁落盘） */
    private var lastCacheSaveAt = 0L

    /** 学生信息内存有效期（5 分钟） */
    private const val STUDENT_INFO_TTL_MS = 300_000L
    /** 上次成功加载学生信息的时刻（0 = 本进程从未加载过） */
    @Volatile internal var studentInfoLoadedAt: Long = 0L
    /** 学生信息加载请求序号（每发起一次 +1，回调须匹配才采纳，过旧作废） */
    @Volatile internal var studentInfoLoadSeq: Int = 0

    // ── 演示模式 ─────────────
    /**
     * true = 正在展示演示数据。setter 同步写入 SharedPreferences，由 [restoreDemoMode] 恢复。
     */
    @Volatile
    var isDemoMode: Boolean = false
        set(value) {
            // The backing field is set before the preference write. If the write throws, the
            // in-memory flag still holds the new value.
            field = value
            // runCatching swallows any failure, for example when the application context is not
            // ready yet. apply() writes asynchronously.
            runCatching { com.peldalia.qiangke.QiangKeApp.appContext
                .getSharedPreferences("qiangke_demo", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("demo_mode", value).apply() }
        }

    /**
     * 从 SharedPreferences 恢复 [isDemoMode]。
     */
    fun restoreDemoMode() {
        // If reading the preferences fails, isDemoMode keeps its current value. On success the
        // value is assigned through the setter, which writes the same value back.
        runCatching {
            val prefs = com.peldalia.qiangke.QiangKeApp.appContext
                .getSharedPreferences("qiangke_demo", Context.MODE_PRIVATE)
            // Defaults to false when nothing was ever stored.
            isDemoMode = prefs.getBoolean("demo_mode", false)
        }
    }

    /**
     * Shows cached courses right away when memory is empty, then asks the network layer for the
     * live list. The response is delivered to a new LoadCoursesCallback instance.
     */
    fun loadCoursesFromServer() {
        if (_isLoadingCourses.value) return
        // Set before any other work, so a re-entrant call during the cache step is also rejected.
        _isLoadingCourses.value = true
        // 先把本地缓存上屏，网络到位后再合并最新数据
        if (_courses.value.isEmpty()) {
            // The cache is keyed by the current student id. It is read only when memory is empty,
            // so a refresh never replaces newer in-memory data with older disk data.
            val cached = CourseCacheStore.load(currentStudentId)
            if (cached.isNotEmpty()) {
                // Probed open states are laid over the cached items before publishing.
                // applyPlanToCourses then marks courses already passed in the training plan.
                _courses.value = applyOpenStates(cached)
                applyPlanToCourses()
                Log.d(TAG, "已从缓存上屏 ${cached.size} 门课程（后台刷新中）")
            }
        }
        Log.d(TAG, "开始从教务系统加载课程...")
        CourseApiRepository.loadAvailableCourses(callback = LoadCoursesCallback())
    }

    /**
     * 批量合并课程列表：按 id 更新已存在项（保留其 isExcluded 与 openState），追加新课，
     * 不移除已有课；总集无变化时不写回。
     */
    internal fun mergeCourseBatch(incoming: List<Course>) {
        // Reads one snapshot of the list. All updates below are applied to a copy of it.
        val existing = _courses.value
        // On an empty list the batch is adopted as-is, with open states and plan exclusions
        // applied. Duplicate ids inside this first batch are not collapsed here.
        if (existing.isEmpty()) {
            _courses.value = applyOpenStates(incoming); applyPlanToCourses(); return
        }
        // Maps id → position in merged. New courses are added to this map as they are appended, so
        // a later duplicate in the same batch updates the earlier entry instead of adding it
        // twice.
        val idx = HashMap<String, Int>(existing.size).also { m ->
            existing.forEachIndexed { i, c -> m[c.id] = i }
        }
        // Starts as a copy of the current list with room for 16 extra items. Existing courses are
        // never removed.
        val merged = ArrayList<Course>(existing.size + 16).apply { addAll(existing) }
        var changed = false
        for (course in incoming) {
            val i = idx[course.id]
            // A new course gets any open state already probed for its id.
            if (i == null) { idx[course.id] = merged.size; merged.add(applyOpenStateOf(course)); changed = true }
            else {
                val old = merged[i]
                // 保留已修排除标记与开课状态
                val updated = course.copy(isExcluded = old.isExcluded, openState = old.openState)
                // Data-class equality: if nothing else changed, the old instance stays and no
                // change is recorded.
                if (updated != old) { merged[i] = updated; changed = true }
            }
        }
        // Publishing only on change keeps collectors from receiving a list with identical content.
        if (changed) _courses.value = merged
    }

    /**
     * 节流落缓存：约每 4 秒最多写一次盘。
     */
    internal fun saveCacheThrottled(courses: List<Course>) {
        // With no student id there is no cache key, so nothing is written.
        if (currentStudentId.isBlank()) return
        val now = System.currentTimeMillis()
        // For example, after a write at t=0, a call at t=3,500 ms is dropped and a call at t=4,000
        // ms writes. A dropped call is not queued: only the next call after the window writes
        // anything.
        if (now - lastCacheSaveAt < 4_000) return
        lastCacheSaveAt = now
        CourseCacheStore.save(currentStudentId, courses)
    }

    fun loadMyTimetable() {
        // The result is delivered to a new LoadMyTimetableCallback. This method does not wait for
        // it.
        CourseApiRepository.loadMyTimetable(LoadMyTimetableCallback())
    }

    /**
     * force=true skips only the freshness check. When memory is empty, cached disk info is still
     * shown first.
     */
    fun loadStudentInfo(force: Boolean = false) {
        // 1) 内存为空时先用磁盘缓存上屏
        if (_studentInfo.value.name.isEmpty()) {
            // The disk cache is keyed by the current student id. A null result leaves the empty
            // info in place.
            StudentInfoCache.load(currentStudentId)?.let {
                Log.d(TAG, "学生信息缓存上屏（后台刷新中）")
                publishStudentInfo(it)
            }
        }
        // 2) 非强制且内存数据未过期 → 直接复用
        if (!force && _studentInfo.value.name.isNotEmpty() &&
            System.currentTimeMillis() - studentInfoLoadedAt < STUDENT_INFO_TTL_MS) return
        // Pre-increment means the first request gets 1. Each new call makes the numbers carried by
        // earlier callbacks stale. This method does not update studentInfoLoadedAt.
        val seq = ++studentInfoLoadSeq
        CourseApiRepository.loadStudentInfo(currentStudentId, LoadStudentInfoCallback(seq))
    }

    /**
     * 把学生信息灌入界面，并重算已修课排除。
     */
    internal fun publishStudentInfo(info: StudentInfo) {
        // The info is always published. Exclusion keys are rebuilt only when the plan list is
        // non-empty.
        _studentInfo.value = info
        // An empty plan leaves passedPlanKeys from earlier info in place, so earlier exclusions
        // still apply to later course updates.
        if (info.planCourses.isNotEmpty()) {
            // Both the name and the code of each passed plan course become keys, with spaces
            // removed, for example "统计学原理" and "STAT1001". Empty strings are dropped, so a blank
            // name or code matches nothing.
            passedPlanKeys = info.planCourses
                .filter { it.passed }
                .flatMap { listOf(it.name.replace(" ", ""), it.code.replace(" ", "")) }
                .filter { it.isNotEmpty() }
                .toSet()
            // Marks already-loaded courses right away, because courses can arrive before the
            // student info.
            applyPlanToCourses()
        }
    }

    /** 培养方案中已通过课程的名称 / 代码（去空格） */
    private var passedPlanKeys: Set<String> = emptySet()

    /** 将 passedPlanKeys 应用到课程列表（命中者标记 isExcluded=true） */
    internal fun applyPlanToCourses() {
        // With no keys the list is left untouched. When it runs, exclusions are only ever added,
        // never cleared.
        if (passedPlanKeys.isEmpty()) return
        // A course matches on either its code or its name, both with spaces removed. In demo data,
        // the passed plan code "STAT1001" marks c008. The list is reassigned even when no course
        // changes.
        _courses.value = _courses.value.map { c ->
            if (!c.isExcluded && (passedPlanKeys.contains(c.courseCode.replace(" ", "")) ||
                passedPlanKeys.contains(c.name.replace(" ", "")))) {
                c.copy(isExcluded = true)
            } else c
        }
    }

    // ── 开课状态 / 预检 ──────────────────────

    /** 课程 id → 已探明的开课状态（运行期内存） */
    private val openStates = ConcurrentHashMap<String, OpenState>()

    /**
     * Runs on the first access to this object. It replaces any earlier handler in the network
     * layer, so every probe result from there ends in updateOpenState.
     */
    init {
        // 网络层探明开课状态时回写到本仓库
        CourseApiRepository.onOpenStateProbed = { courseId: String, state: OpenState ->
            updateOpenState(courseId, state)
        }
    }

    /**
     * 记录某课程的开课状态，并回写到 [courses] 对应项。
     */
    fun updateOpenState(courseId: String, state: OpenState) {
        // Stored even if the course is not in the list yet. applyOpenStateOf applies it when the
        // course later arrives through a cache load or merge.
        openStates[courseId] = state
        _courses.value.let { list ->
            val i = list.indexOfFirst { it.id == courseId }
            // Only the first item with a matching id is updated. No new list is published when the
            // state is unchanged.
            if (i >= 0 && list[i].openState != state) {
                // Copies the list and replaces one item, keeping the rule that each change
                // publishes a new list.
                _courses.value = list.toMutableList().apply { this[i] = list[i].copy(openState = state) }
            }
        }
    }

    /** 读某课程的已探明开课状态（无则 UNKNOWN） */
    fun openStateOf(courseId: String): OpenState = openStates[courseId] ?: OpenState.UNKNOWN

    /**
     * 清空已探明的开课状态，同时清网络层 detail 请求、已选基线与选课池缓存，并重置预检摘要。
     */
    fun clearOpenStates() {
        // Only the lookup map is cleared. Courses already in the list keep their openState field,
        // and mergeCourseBatch keeps it as well.
        openStates.clear()
        CourseApiRepository.clearDetailRequests()
        CourseApiRepository.clearSelectedBaseline()
        CourseApiRepository.clearPoolCache()
        // An empty summary means "not prechecked" to the UI.
        _precheckSummary.value = ""
    }

    /** 从 id（"jwc_<课程代码>_<班号>"）中取出教学班号 */
    private fun seqOf(course: Course): String =
        course.id.removePrefix("jwc_${course.courseCode}_")

    /** 是否正在预检 */
    private val _precheckRunning = MutableStateFlow(false)
    /**
     * Set true for the whole run of precheckCart. It is reset in that method's finally block, so
     * it also clears when the run is cancelled.
     */
    val precheckRunning: StateFlow<Boolean> = _precheckRunning

    /** 预检结果摘要，供 UI 显示（空 = 未预检 / 已清） */
    private val _precheckSummary = MutableStateFlow("")
    /**
     * Shows progress text during a run and the final tally afterwards.
     */
    val precheckSummary: StateFlow<String> = _precheckSummary

    /**
     * 选课池预检：逐门查询教务选课池，把结果写入开课状态与尝试信息，并汇总到 [precheckSummary]。
     * 已在预检或 [ids] 为空时直接返回；演示模式不联网。
     */
    suspend fun precheckCart(ids: List<String>) {
        // A second call while a run is active is ignored rather than queued.
        if (_precheckRunning.value || ids.isEmpty()) return
        // Demo mode records a note in the summary and never sets the running flag.
        if (isDemoMode) {
            _precheckSummary.value = "演示模式：不联网，跳过预检"
            return
        }
        _precheckRunning.value = true
        // Four counters, one per PoolAvailability outcome. Ids not found in the list are counted
        // nowhere.
        var open = 0
        var noSeats = 0
        var absent = 0
        var unknown = 0
        val absentNames = mutableListOf<String>()
        try {
            ids.forEachIndexed { index, id ->
                val course = _courses.value.find { it.id == id } ?: return@forEachIndexed
                _precheckSummary.value = "预检中 ${index + 1}/${ids.size}：${course.name}"
                // Suspends for one pool query per course, so the pause below sets the pace between
                // queries.
                val probe = CourseApiRepository.probePool(course)
                when (probe.availability) {
                    CourseApiRepository.PoolAvailability.OPEN -> {
                        open++
                        updateOpenState(id, OpenState.POOL_OPEN)
                        // A null remaining count just leaves the suffix out.
                        val remainText = probe.remaining?.let { "（余量 $it）" } ?: ""
                        // Attempts 0 marks this as a precheck note rather than a submission. The
                        // failure type NONE shows the class can be submitted.
                        markAttempt(id, 0, "预检：教务选课池可查到该教学班${remainText}，可以抢",
                            GrabFailureType.NONE, false)
                    }
                    CourseApiRepository.PoolAvailability.NO_SEATS -> {
                        noSeats++
                        updateOpenState(id, OpenState.POOL_OPEN)
                        markAttempt(id, 0, "预检：该教学班当前余量为 0，提交会被拦下，建议换班次",
                            GrabFailureType.BUSINESS, false)
                    }
                    CourseApiRepository.PoolAvailability.ABSENT -> {
                        absent++
                        updateOpenState(id, OpenState.POOL_ABSENT)
                        // The class number is the id with "jwc_<code>_" stripped. For example,
                        // "jwc_ACCT3021_02" with code "ACCT3021" gives "02". An id without that
                        // prefix, such as "c001", is shown whole.
                        absentNames.add("${course.name}(${seqOf(course)}班)")
                        // Recording POOL_ABSENT makes submitWithRetry refuse this course later
                        // without contacting the server.
                        markAttempt(id, 0, "预检：教务选课池查不到此教学班（本学期可能未开课），已取消提交",
                            GrabFailureType.BUSINESS, false)
                    }
                    CourseApiRepository.PoolAvailability.UNKNOWN -> {
                        // The open state is left unchanged here. Only the attempt note is marked
                        // retryable.
                        unknown++
                        markAttempt(id, 0, "预检：未能查询选课池（网络或教务异常），请稍后重试",
                            GrabFailureType.NETWORK, true)
                    }
                }
                // 相邻两门查询之间稍作间隔
                if (index < ids.size - 1) delay(250)
            }
            // "可抢" is always shown, even at 0. The other buckets appear only when non-zero. At
            // most 6 absent names are listed: with 8 absent classes, the summary shows 8 in the
            // count but only the first 6 names.
            _precheckSummary.value = buildString {
                append("预检完成：可抢 $open")
                if (noSeats > 0) append(" · 无余量 $noSeats")
                if (absent > 0) append(" · 暂未开课 $absent")
                if (unknown > 0) append(" · 未探明 $unknown")
                if (absentNames.isNotEmpty()) {
                    append("\n暂未开课：").append(absentNames.take(6).joinToString("、"))
                }
            }
        } finally {
            // Runs on normal exit, on an exception and on cancellation from delay or the probe, so
            // a new run is never blocked.
            _precheckRunning.value = false
        }
    }

    /** 快照教务当前已选课程基线，返回网络层给出的结果 */
    suspend fun snapshotSelectedBaseline(): Boolean =
        suspendCancellableCoroutine { cont ->
            CourseApiRepository.snapshotSelectedBaseline(snapshotBaselineResumer(cont))
        }

    /** 把已探明的开课状态套到整个列表上 */
    internal fun applyOpenStates(list: List<Course>): List<Course> =
        if (openStates.isEmpty()) list else list.map { applyOpenStateOf(it) }

    /**
     * Returns the same instance when no state is known or the state already matches. This keeps
     * the equality check in mergeCourseBatch from seeing a change.
     */
    private fun applyOpenStateOf(course: Course): Course {
        val state = openStates[course.id] ?: return course
        return if (state == course.openState) course else course.copy(openState = state)
    }

    // ── 演示模式（mock 数据） ──────────────

    /**
     * 演示模式入口：打开演示标志，注入模拟的课程列表、学生信息（含培养方案）与我的课表，不联网。
     */
    fun loadDemoSnapshot() {
        // 1) 切到演示模式
        isDemoMode = true

        // 2) 灌 mock 开放课程列表
        _courses.value = buildMockCourses()

        // 3) 灌 mock 学生信息 + 培养方案课程
        _studentInfo.value = StudentInfo(
            name = "张晓晓", studentId = "20250001", major = "会计学", grade = "2025",
            college = "会计学院", completedCredits = 32.5, requiredCredits = 160.0,
            hasCredits = true, planName = "2025级会计学本科培养方案",
            totalCourses = 53,
            planCourses = listOf(
                PlanCourse("统计学原理", "STAT1001", 3.0f, "公共必修", true, score = "88"),
                PlanCourse("经济法", "LAW2001", 2.0f, "公共必修", true, score = "79"),
                PlanCourse("中国近现代史", "HIST1002", 2.0f, "公共必修", true, score = "91"),
                PlanCourse("职业规划与就业指导", "CARR1001", 1.0f, "公共必修", true, score = "92"),
                PlanCourse("高等数学", "MATH1001", 4.0f, "公共必修", false),
                PlanCourse("审计学", "ACCT3005", 3.0f, "专业必修", false),
            ),
        )

        // 4) 灌 mock 课表
        _myTimetable.value = listOf(
            MyCourse("高等数学", "MATH1001", "01", "李书恒", 4f, "龙湖校区", "博学楼 A201",
                listOf(ScheduleSlot(1, 1, 2, (1..16).toSet()))),
            MyCourse("大学英语", "ENG1001", "02", "王婉", 2f, "龙湖校区", "外语楼 B105",
                listOf(ScheduleSlot(3, 5, 6, (1..16).toSet()))),
            MyCourse("体育三", "PE003", "03", "王五", 1f, "龙湖校区", "体育馆",
                listOf(ScheduleSlot(5, 3, 4, (10..18).toSet()))),
        )

        Log.d(TAG, "演示模式: 塞入 mock 我的课表 2 门")

        // 5) 由培养方案已修课程算出排除键并应用到课程列表
        passedPlanKeys = _studentInfo.value.planCourses
            .filter { it.passed }
            .flatMap { listOf(it.name.replace(" ", ""), it.code.replace(" ", "")) }
            .filter { it.isNotEmpty() }.toSet()
        // Demo passed courses are STAT1001, LAW2001, HIST1002 and CARR1001, which match c008,
        // c009, c011 and c015, so those four are excluded. 高等数学 and 审计学 are not passed, so they
        // exclude nothing.
        applyPlanToCourses()
    }

    // ── 抢课计划持久化 ──────────────────────

    /** 购物车内课程顺序（与 GrabPlanStore 中的顺序一致） */
    private val _planOrder = MutableStateFlow<List<String>>(emptyList())
    /**
     * Ordered ids in the grab plan. The cart set has no order, so the plan sequence comes from
     * this list.
     */
    val planOrder: StateFlow<List<String>> = _planOrder

    /**
     * 从 GrabPlanStore 恢复购物车：恢复已选 id 集合与计划顺序。
     */
    fun restoreCartFromPlan(ctx: Context, studentId: String) {
        // Uses the overload that takes a Context. Both the order and the cart are replaced, not
        // merged. A duplicate id in the plan stays twice in the order but once in the set.
        val plan = GrabPlanStore.items(ctx, studentId)
        _planOrder.value = plan.map { it.courseId }
        _selected.value = plan.map { it.courseId }.toSet()
    }

    /** 按 id 从课程列表生成 GrabPlanItem */
    private fun planItemOf(courseId: String): GrabPlanItem? =
        _courses.value.find { it.id == courseId }?.let {
            // Copies the fields as they are at this moment. Later detail updates to the course do
            // not reach the stored plan item.
            GrabPlanItem(it.id, it.courseCode, it.name, it.teacher, it.schedule)
        }

    private fun planAdd(courseId: String) {
        val sid = currentStudentId
        // Without a student id nothing is stored and the order is unchanged, but toggleSelect and
        // selectAll still add the id to the cart.
        if (sid.isBlank()) return
        // An id not in the course list is left out of the plan and the order, even though the
        // caller still adds it to the cart.
        val item = planItemOf(courseId) ?: return
        GrabPlanStore.appendItem(studentId = sid, item = item)
        // No de-duplication here. The callers call this only for ids not already selected.
        _planOrder.value = _planOrder.value + courseId
    }

    private fun planRemove(courseId: String) {
        val sid = currentStudentId
        if (sid.isBlank()) return
        // The store is called even if the id was never in the plan.
        GrabPlanStore.removeItem(studentId = sid, courseId = courseId)
        // List minus removes only the first occurrence of the id.
        _planOrder.value = _planOrder.value - courseId
    }

    /** 调整课程在计划中的位置（delta 为位移量） */
    fun movePlanItem(courseId: String, delta: Int) {
        val sid = currentStudentId
        if (sid.isBlank()) return
        // The store applies the shift. Assume nothing here about how it limits out-of-range
        // deltas.
        GrabPlanStore.moveItem(studentId = sid, courseId = courseId, delta = delta)
        // The order is re-read from the store after the move, so memory matches whatever position
        // the store settled on. This uses the items overload without a Context.
        _planOrder.value = GrabPlanStore.items(studentId = sid).map { it.courseId }
    }

    /**
     * 清空内存中的购物车与计划顺序。
     */
    fun resetSessionCart() {
        // Clears memory only. GrabPlanStore keeps the plan, so restoreCartFromPlan can bring it
        // back.
        _selected.value = emptySet()
        _planOrder.value = emptyList()
    }

    /**
     * Flips one id in or out of the cart and keeps GrabPlanStore in step.
     */
    fun toggleSelect(courseId: String) {
        // A course already grabbed successfully cannot be toggled in either direction.
        if (_grabStatusMap.value[courseId] == GrabStatus.SUCCESS) return
        val current = _selected.value.toMutableSet()
        if (current.contains(courseId)) {
            current.remove(courseId)
            planRemove(courseId)   // 同步移出计划（GrabPlanStore）
        } else {
            // 已知满员的教学班不允许加入购物车
            val localCourse = _courses.value.find { it.id == courseId }
            // Only a course found in the list and known to be full is refused. An id missing from
            // the list is added without this check.
            if (localCourse != null && localCourse.isKnownFull) {
                // Attempts 0 records why the add was refused without counting it as a submission.
                markAttempt(courseId, 0, "该教学班已满员，未加入志愿篮", GrabFailureType.BUSINESS, retryable = false)
                return
            }
            current.add(courseId)
            // Stored in the plan before the cart is published at the end of the method.
            planAdd(courseId)   // 同步加入计划（GrabPlanStore）
        }
        _selected.value = current
    }

    /**
     * Adds many ids at once with the same locks as toggleSelect, and publishes the cart once at
     * the end.
     */
    fun selectAll(courseIds: List<String>) {
        val current = _selected.value.toMutableSet()
        // Built once, so each id is looked up without scanning the list.
        val courseMap = _courses.value.associateBy { it.id }
        courseIds.forEach { id ->
            if (_grabStatusMap.value[id] == GrabStatus.SUCCESS) return@forEach
            if (current.contains(id)) return@forEach
            // 已满的教学班不批量加入购物车
            val localCourse = courseMap[id]
            // Full classes are skipped silently here. toggleSelect writes a note in the same case.
            if (localCourse != null && localCourse.isKnownFull) return@forEach
            current.add(id)
            // The plan grows in the order of courseIds.
            planAdd(id)
        }
        _selected.value = current
    }

    /** 仅从购物车移除，不取消选课 */
    fun removeFromCart(courseId: String) {
        // Unlike toggleSelect, this does not check the SUCCESS lock. A grabbed course is removed
        // from the cart too.
        val current = _selected.value.toMutableSet()
        current.remove(courseId)
        _selected.value = current
        planRemove(courseId)   // 移出计划（GrabPlanStore）
    }

    fun clearCart() {
        // Successfully grabbed ids stay. For example, with cart {A, B, C} and B at SUCCESS, the
        // cart becomes {B}, and A and C are removed from the plan.
        val protected = _selected.value.filter { _grabStatusMap.value[it] == GrabStatus.SUCCESS }
        val current = _selected.value.toMutableSet()
        val toRemove = current.filter { it !in protected }.toSet()
        current.removeAll(toRemove)
        _selected.value = current
        // Plan removals happen after the cart is published, one store call per id.
        toRemove.forEach { planRemove(it) }   // 清空计划（GrabPlanStore）
    }

    /** 回写课程详情：空字符串 / 非正数表示保留原值；无变化时不写回 */
    fun updateCourseDetail(courseId: String, schedule: String, location: String, campus: String,
                           capacity: Int = 0, enrolled: Int = 0) {
        // Works on a copy of the list. An unknown id leaves the list untouched.
        val list = _courses.value.toMutableList()
        val i = list.indexOfFirst { it.id == courseId }
        if (i < 0) return
        val orig = list[i]
        val newSchedule = schedule.ifEmpty { orig.schedule }
        val newLocation = location.ifEmpty { orig.location }
        val newCampus = campus.ifEmpty { orig.campus }
        // An empty string or a non-positive number keeps the current value. For example,
        // enrolled=0 while the course shows 30 leaves 30, so a real count of zero cannot be
        // written through here.
        val updated = orig.copy(
            schedule = newSchedule,
            location = newLocation,
            campus = newCampus,
            capacity = if (capacity > 0) capacity else orig.capacity,
            enrolled = if (enrolled > 0) enrolled else orig.enrolled,
        )
        // Nothing is published when every field is unchanged.
        if (updated == orig) return
        list[i] = updated
        _courses.value = list
    }

    // ─── 抢课核心 ───────────────────────────────────────────────

    suspend fun grabCourses(ids: List<String>) {
        // A call made while the executor is busy, or with no ids, is ignored rather than queued.
        if (GrabPlanExecutor.busy || ids.isEmpty()) return
        GrabPlanExecutor.runImmediate(ids)
    }

    /**
     * Gets its result from up to 4 submissions of the same course, recording a note before each
     * one. Success is returned without a final note, so the caller sets the status.
     */
    private suspend fun submitSingleCourseWithRetry(course: Course): SubmitResult {
        // 总尝试次数（首次 + 3 次重试 = 4）
        val maxAttempts = 4
        // Starts at 1 and only grows inside the loop.
        var attempt = 1
        // Placeholder that is replaced by the first real submission two steps later.
        var result = SubmitResult(false, "尚未提交", GrabFailureType.UNKNOWN, 0, true)
        // On this first call attempt is 1, so the "正在提交选课" text is used.
        markAttempt(course.id, attempt, if (attempt == 1) "正在提交选课" else "教务繁忙，第 ${attempt} 次重试",
            GrabFailureType.NONE, false)
        result = submitSingleCourse(course, attempt)
        // Retries only failures that the result marks as retryable. BUSINESS and SESSION failures
        // from classification stop after the first try.
        while (!result.success && result.retryable && attempt < maxAttempts) {
            // 指数退避 + 随机抖动
            val base = (1_000L shl (attempt - 1)).coerceAtMost(8_000L)
            // Jitter is 0 to 499 ms. For example, attempt 2 with jitter 317 waits 2,317 ms, shown
            // as "2.317 秒后重试".
            val delayMs = base + Random.nextLong(0, 500)
            markAttempt(course.id, attempt, result.message + "，${delayMs / 1000.0} 秒后重试", result.failureType, retryable = true)
            delay(delayMs)
            // Incremented after the wait, so the next note shows the number of the coming attempt.
            attempt++
            markAttempt(course.id, attempt, if (attempt == 1) "正在提交选课" else "教务繁忙，第 ${attempt} 次重试",
                GrabFailureType.NONE, false)
            result = submitSingleCourse(course, attempt)
        }
        if (!result.success) {
            // The attempt count comes from the result produced by the callback, not from the local
            // counter.
            markAttempt(course.id, result.attempts, result.message, result.failureType, result.retryable)
        }
        return result
    }

    /**
     * 提交单门课程选课（不重试）；已知满员的课程直接返回业务失败，不提交。
     */
    private suspend fun submitSingleCourse(course: Course, attempt: Int = 1): SubmitResult {
        // The attempt number passed in is reported back, so retry logic sees which try was
        // refused.
        if (course.isKnownFull) {
            return SubmitResult(
                false,
                "该教学班已满员，未提交选课",
                GrabFailureType.BUSINESS,
                attempt,
                retryable = false
            )
        }
        // Suspends until SubmitSingleCourseCallback resumes the continuation. Cancelling the
        // coroutine cancels this wait.
        return suspendCancellableCoroutine { cont ->
            CourseApiRepository.selectCourse(course, SubmitSingleCourseCallback(course, attempt, cont))
        }
    }

    /**
     * The keyword lists are checked in order and the first match wins. "选课人数已满" contains "满" →
     * BUSINESS. "会话冲突" contains "冲突", so BUSINESS wins over SESSION.
     */
    internal fun classifyFailure(reason: String): GrabFailureType {
        val lower = reason.lowercase()
        if (listOf("名额", "容量", "余量", "满", "冲突", "重复", "已选", "不允许", "限制", "规则")
                .any { reason.contains(it) }
        ) return GrabFailureType.BUSINESS
        // Case-insensitive matching lets "VPN" and "Vpn" count as SESSION.
        if (listOf("登录", "会话", "认证", "过期", "vpn")
                .any { reason.contains(it, ignoreCase = true) }
        ) return GrabFailureType.SESSION
        // Matched against both the lowercased and the original text. "服务器连接失败" hits "连接" here →
        // NETWORK, before "服务" would give SERVER.
        if (listOf("timeout", "timed out", "failed to connect", "unable to resolve", "connection",
                "socket", "network", "断网", "不可达", "连接")
                .any { lower.contains(it) || reason.contains(it) }
        ) return GrabFailureType.NETWORK
        // "HTTP 503" or "Service Unavailable" → SERVER. Anything unmatched → UNKNOWN.
        if (listOf("502", "503", "504", "500", "服务", "繁忙", "busy", "gateway", "unavailable")
                .any { lower.contains(it) || reason.contains(it) }
        ) return GrabFailureType.SERVER
        return GrabFailureType.UNKNOWN
    }

    /**
     * The type decides first. BUSINESS and SESSION are never retried, and NETWORK and SERVER
     * always are.
     */
    internal fun isRetryable(type: GrabFailureType, reason: String): Boolean {
        if (type == GrabFailureType.BUSINESS || type == GrabFailureType.SESSION) return false
        if (type == GrabFailureType.NETWORK || type == GrabFailureType.SERVER) return true
        // For any other type, such as UNKNOWN or NONE, keywords decide. For example, NONE with
        // "Read timeout" → true, while NONE with "参数错误" → false.
        val lower = reason.lowercase()
        return listOf("timeout", "502", "503", "504", "500", "繁忙", "不可达", "failed to connect")
            .any { lower.contains(it) || reason.contains(it) }
    }

    internal fun markAttempt(
        courseId: String,
        attempts: Int,
        message: String,
        type: GrabFailureType,
        retryable: Boolean
    ) {
        // Copies the map and replaces the whole entry for the id, so only the latest note per
        // course is kept.
        val map = _grabAttemptInfoMap.value.toMutableMap()
        map[courseId] = GrabAttemptInfo(courseId, attempts, message, type, retryable)
        _grabAttemptInfoMap.value = map
    }

    /**
     * 用已保存的凭据重新登录，建立教务会话；成功时切到该学号并退出演示模式。
     */
    suspend fun ensureSessionOk(saved: LoginPrefs.LoginData): Boolean = awaitSessionLogin(saved)

    /**
     * 抢课就绪情况摘要：学号、网络方式、课程预加载与志愿篮。
     */
    fun grabReadinessText(): String {
        // Builds four parts in a fixed order and joins them with " · ". For example: "学号已就绪 ·
        // 内网直连模式 · 课程已预加载 20 门 · 志愿篮 3 门".
        val parts = mutableListOf<String>()
        parts.add(if (currentStudentId.isBlank()) "未绑定学号" else "学号已就绪")
        parts.add(
            if (NetworkManager.isVPN2Active) {
                if (NetworkManager.isVPN2Authenticated) "VPN2 已认证" else "VPN2 未认证"
            } else "内网直连模式"
        )
        parts.add(if (_courses.value.isEmpty()) "课程未预加载" else "课程已预加载 ${_courses.value.size} 门")
        parts.add(if (_selected.value.isEmpty()) "志愿篮为空" else "志愿篮 ${_selected.value.size} 门")
        return parts.joinToString(" · ")
    }

    /** 带重试提交单门课程；已知满员或选课池查不到的教学班不提交 */
    suspend fun submitWithRetry(course: Course): SubmitResult {
        // These early refusals report attempts 0, unlike submitSingleCourse, which reports the
        // attempt number it was given.
        if (course.isKnownFull) {
            return SubmitResult(false, "该教学班已满员，未提交选课", GrabFailureType.BUSINESS, 0, false)
        }
        // POOL_ABSENT is set by precheckCart or by probe results sent through onOpenStateProbed.
        if (course.openState == OpenState.POOL_ABSENT) {
            return SubmitResult(false, "教务选课池查不到此教学班（本学期可能未开课），未提交选课",
                GrabFailureType.BUSINESS, 0, false)
        }
        return submitSingleCourseWithRetry(course)
    }

    // ─── 状态更新 ───────────────────────────────────────────────
    /** 写单门课程的抢课状态 */
    fun setCourseStatus(courseId: String, status: GrabStatus) {
        // Copies the map, sets one id, and republishes it. A SUCCESS written here locks the id in
        // the cart methods.
        val m = _grabStatusMap.value.toMutableMap()
        m[courseId] = status
        _grabStatusMap.value = m
    }

    /** 记录尝试详情（不改主状态） */
    fun noteAttempt(
        courseId: String,
        attempts: Int,
        message: String,
        type: GrabFailureType,
        retryable: Boolean,
    ) = markAttempt(courseId, attempts, message, type, retryable)

    /** 覆写统计卡 */
    fun setGrabStats(total: Int, success: Int, fail: Int) = updateStats(total, success, fail)

    /**
     * Reads the flag set by setGrabBusy.
     */
    fun isGrabBusy(): Boolean = _isGrabbing.value

    /** 抢课开始/结束 */
    fun setGrabBusy(busy: Boolean) { _isGrabbing.value = busy }

    /**
     * Puts retryable failures back into the queue. It resets their status to IDLE, overwrites
     * their note and adds them to the cart.
     */
    fun retryFailed() {
        val map = _grabStatusMap.value.toMutableMap()
        val attempts = _grabAttemptInfoMap.value.toMutableMap()
        val failed = map.filterValues { it == GrabStatus.FAIL }
        // A failure with no attempt note counts as retryable. A note with retryable=false keeps
        // the course at FAIL and out of the cart.
        val retryable = failed.filterKeys { id -> attempts[id]?.retryable ?: true }
        retryable.keys.forEach { id ->
            map[id] = GrabStatus.IDLE
            // 覆写旧失败文案
            attempts[id] = attempts[id]?.copy(lastMessage = "已加入重试队列", retryable = true, updatedAtMs = System.currentTimeMillis())
                ?: GrabAttemptInfo(courseId = id, lastMessage = "已加入重试队列", retryable = true)
        }
        // Statuses and notes are published one after the other, not atomically, so a collector may
        // briefly see one updated without the other.
        _grabStatusMap.value = map
        _grabAttemptInfoMap.value = attempts
        val current = _selected.value.toMutableSet()
        current.addAll(retryable.keys)
        // Ids are added to the current cart. Existing entries stay.
        _selected.value = current
        // All stats are reset to defaults, not recounted.
        _grabStats.value = GrabStats()
    }

    // ─── 换课 ──────────────
    //
    // 流程：退旧课 → 选新课（暂态失败可重试一次）→ 刷新课表；
    // 退课失败则不提交新课。任一步失败 → 返回结构化结果。

    /** 换课执行入口，返回阶段化结果 */
    suspend fun replaceCourse(old: MyCourse, course: Course): ReplaceOutcome {
        // ── 演示模式：换课纯本地 ──
        if (isDemoMode) {
            // Demo only: removes the old course by equality and marks the new one SUCCESS. The new
            // course is not added to the timetable.
            _myTimetable.value = _myTimetable.value.filterNot { it == old }
            _grabStatusMap.value = _grabStatusMap.value + (course.id to GrabStatus.SUCCESS)
            return ReplaceOutcome(ReplaceOutcome.Stage.SUCCESS,
                "替换成功（演示）：已退《${old.name}》，已选《${course.name}》", old, course)
        }
        // 新课先查满员，避免退完旧课才发现新课满
        if (course.isKnownFull) {
            // Checked before dropping, so a full target leaves the old course enrolled.
            return ReplaceOutcome(ReplaceOutcome.Stage.SELECT_FAILED,
                "新课《${course.name}》已满员，未退原课、未提交新课", old, course)
        }
        // 步骤1：退原课
        val dropErr = dropForReplace(old)
        if (dropErr != null) {
            return ReplaceOutcome(ReplaceOutcome.Stage.DROP_FAILED, "退课失败：$dropErr，未做任何改动", old, course)
        }
        // 步骤2：选新课；按 retryable 语义最多重试一次，业务拒绝不重试
        var selectResult = submitSingleCourse(course, attempt = 1)
        if (!selectResult.success && selectResult.retryable) {
            selectResult = submitSingleCourse(course, attempt = 2)
        }
        // 步骤3：刷新课表（不参与成败判定）
        loadMyTimetable()
        return if (selectResult.success) {
            ReplaceOutcome(ReplaceOutcome.Stage.SUCCESS, "替换成功：已退《${old.name}》，已选《${course.name}》", old, course)
        } else {
            // 退成功但选失败 → 半成功
            ReplaceOutcome(ReplaceOutcome.Stage.SELECT_FAILED,
                "原课《${old.name}》已退，但新课《${course.name}》提交失败：${selectResult.message}", old, course)
        }
    }

    /** 单独退某门课；返回失败原因，成功返回 null */
    suspend fun dropCourse(course: MyCourse): String? {
        // ── 演示模式：退课纯本地移除 ──
        if (isDemoMode) {
            // Demo only: removes the course by equality without any network call.
            _myTimetable.value = _myTimetable.value.filterNot { it == course }
            return null
        }
        val err = dropForReplace(course)
        // After a successful drop, the timetable is refreshed after a one-second pause. A failure
        // returns its reason without a refresh.
        if (err == null) {
            // 旧课已退；稍后刷新课表
            kotlinx.coroutines.delay(1000)
            loadMyTimetable()
        }
        return err
    }

    /**
     * 退课。返回 null = 成功；非 null = 失败原因（不自动重试）。
     */
    private suspend fun dropForReplace(old: MyCourse): String? =
        suspendCancellableCoroutine { cont ->
            CourseApiRepository.quitCourse(
                "jwc_" + old.code + "_" + old.seq,
                old.code,
                old.seq,
                DropForReplaceCallback(cont)
            )
        }

    /** 换课半成功（退成功、选失败）后，单独重试选新课。 */
    suspend fun retryReplaceSelect(course: Course): String? {
        // One attempt with no retry. Returns null on success, otherwise the failure message.
        if (course.isKnownFull) return "新课《${course.name}》已满员，未提交选课"
        val r = submitSingleCourse(course, attempt = 1)
        return if (r.success) null else r.message
    }

    /** 抢新课失败后恢复旧课。返回 null=成功，否则失败原因。 */
    suspend fun reselectOldCourse(old: MyCourse): String? {
        // ── 演示模式：恢复旧课纯本地 ──
        if (isDemoMode) {
            // Demo only: the course is added back at the end of the timetable, not at its old
            // position.
            _myTimetable.value = _myTimetable.value + old
            return null
        }
        // 用原课信息重新提交选课
        val course = old.toListCourse().copy(id = "jwc_" + old.code + "_" + old.seq)
        // The id is rebuilt as "jwc_<code>_<seq>" to match the list id format. For example, code
        // "MATH1001" and seq "01" give "jwc_MATH1001_01".
        val r = submitSingleCourse(course, attempt = 1)
        // The timetable is reloaded only after a successful reselect.
        if (r.success) loadMyTimetable()
        return if (r.success) null else r.message
    }

    /** 演示用的模拟课程列表 */
    private fun buildMockCourses(): List<Course> {
        // Twenty fixed demo courses. c003 (50/50) and c017 (30/30) have enrolled equal to
        // capacity. Their codes STAT1001, LAW2001, HIST1002 and CARR1001 line up with the passed
        // plan courses in loadDemoSnapshot.
        return listOf(
            Course("c001", "高级财务管理", "王建国", 3.0f, "专业必修", Priority.URGENT,
                "龙湖校区", "ACCT3021", 60, 58, 4.8f, 312,
                "周一 1-2节 | 周四 3-4节", "教学楼A 302",
                "毕业必选，限大三学生，名额极少。"),
            Course("c002", "国际贸易理论", "李明慧", 3.0f, "专业必修", Priority.URGENT,
                "龙湖校区", "ECON3015", 55, 53, 4.7f, 289,
                "周二 5-6节 | 周五 1-2节", "教学楼B 201",
                "专业核心课，每届抢课大战。"),
            Course("c003", "货币银行学", "张晓峰", 2.5f, "专业必修", Priority.URGENT,
                "经济技术开发区校区", "FINC2018", 50, 50, 4.6f, 256,
                "周三 3-4节（1-9周）", "实验楼 105",
                "已满员，开抢后极速消耗。"),
            Course("c004", "宏观经济学进阶", "陈思远", 3.0f, "专业必修", Priority.HIGH,
                "龙湖校区", "ECON3022", 65, 48, 4.9f, 401,
                "周一 3-4节（1-9周） | 周三 1-2节（9-18周）", "教学楼A 101",
                "高质量课程，老师教学极佳，强烈推荐。"),
            Course("c005", "Python数据分析", "刘欣然", 2.0f, "专业选修", Priority.HIGH,
                "龙湖校区", "CS2033", 40, 34, 4.9f, 520,
                "周二 1-2节", "计算机楼 203",
                "实用技能课，财经背景下的数据处理神课。"),
            Course("c006", "金融风险管理", "赵大鹏", 2.5f, "专业选修", Priority.HIGH,
                "龙湖校区", "FINC3028", 45, 37, 4.7f, 198,
                "周四 1-2节", "教学楼B 303",
                "CFA考生必选，案例丰富。"),
            Course("c007", "会计信息系统", "孙晓燕", 2.0f, "专业必修", Priority.NORMAL,
                "龙湖校区", "ACCT2014", 70, 42, 4.3f, 145,
                "周一 7-8节", "实验楼 302",
                "软件操作课，有空位，可正常选。"),
            Course("c008", "统计学原理", "周文博", 3.0f, "公共必修", Priority.NORMAL,
                "经济技术开发区校区", "STAT1001", 80, 55, 4.2f, 234,
                "周三 5-6节 | 周五 3-4节", "教学楼C 201",
                "基础必修，学分高，建议早选。"),
            Course("c009", "经济法", "吴海涛", 2.0f, "公共必修", Priority.NORMAL,
                "龙湖校区", "LAW2001", 60, 31, 4.1f, 112,
                "周二 3-4节", "教学楼A 205",
                "必修课，余量充足，但考试较难。"),
            Course("c010", "投资学", "钱振华", 3.0f, "专业选修", Priority.NORMAL,
                "龙湖校区", "FINC3012", 50, 28, 4.5f, 167,
                "周四 5-6节 | 周二 7-8节", "教学楼B 102",
                "实操性强，含股票模拟投资项目。"),
            Course("c011", "中国近现代史", "林晓静", 2.0f, "公共必修", Priority.NORMAL,
                "经济技术开发区校区", "HIST1002", 100, 67, 3.9f, 189,
                "周五 1-2节", "大礼堂 A",
                "大课，余量多，建议不挑时间的同学早选。"),
            Course("c012", "创新创业基础", "方磊", 1.0f, "通识选修", Priority.ELECTIVE,
                "龙湖校区", "ENTR1001", 45, 20, 4.0f, 98,
                "周三 7-8节", "创业园 101",
                "有趣的选修，不难，轻松拿学分。"),
            Course("c013", "财务报表分析", "黄伟强", 2.5f, "专业选修", Priority.HIGH,
                "龙湖校区", "ACCT3017", 40, 36, 4.8f, 280,
                "周一 5-6节", "教学楼A 402",
                "证券从业必备，老师有行业背景。"),
            Course("c014", "运筹学", "徐明远", 2.0f, "专业选修", Priority.NORMAL,
                "龙湖校区", "MATH2008", 55, 30, 4.2f, 134,
                "周二 5-6节", "教学楼C 303",
                "偏数学，学有余力的同学推荐。"),
            Course("c015", "职业规划与就业指导", "校就业中心", 1.0f, "公共必修", Priority.NORMAL,
                "龙湖校区", "CARR1001", 200, 88, 3.7f, 302,
                "周五 5-6节", "大礼堂 B",
                "毕业生必选，大课，容量大。"),
            Course("c016", "艺术鉴赏", "唐雨晴", 1.5f, "通识选修", Priority.ELECTIVE,
                "龙湖校区", "ARTS1005", 35, 12, 4.6f, 143,
                "周四 7-8节", "艺术楼 201",
                "放松身心，老师很有亲和力。"),
            Course("c017", "体育（游泳）", "体育学院", 1.0f, "公共必修", Priority.URGENT,
                "龙湖校区", "PE1003", 30, 30, 4.4f, 211,
                "周六 9-10节", "游泳馆",
                "游泳课名额极少，每学期必抢。"),
            Course("c018", "大数据与商业分析", "程浩", 2.0f, "专业选修", Priority.HIGH,
                "龙湖校区", "CS3045", 35, 29, 4.9f, 389,
                "周三 3-4节（9-18周）", "计算机楼 301",
                "跨专业热门课，数据分析必学。"),
            Course("c019", "公共英语（四级强化）", "外语学院", 2.0f, "公共必修", Priority.NORMAL,
                "经济技术开发区校区", "ENG1003", 60, 35, 3.8f, 178,
                "周一 7-8节 | 周三 7-8节", "外语楼 105",
                "四级前建议选，针对性强。"),
            Course("c020", "心理健康教育", "校心理中心", 1.0f, "通识选修", Priority.ELECTIVE,
                "龙湖校区", "PSY1001", 50, 18, 4.5f, 267,
                "周二 7-8节", "学生活动中心 302",
                "很治愈，强烈推荐，满分体验。")
        )
    }

    /**
     * 单课提交结果。
     */
    data class SubmitResult(
        val success: Boolean,
        val message: String,
        val failureType: GrabFailureType = GrabFailureType.NONE,
        val attempts: Int = 1,
        val retryable: Boolean = false
    )
}
