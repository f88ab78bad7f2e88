package com.peldalia.qiangke.data.repository

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.CourseDetail
import com.peldalia.qiangke.data.model.OpenState
import com.peldalia.qiangke.network.JwcWebService
import com.peldalia.qiangke.network.NetworkManager
import com.peldalia.qiangke.util.MyTimetableParser
import com.peldalia.qiangke.util.ScheduleParser
import java.util.concurrent.ConcurrentHashMap

object CourseApiRepository {

    private const val TAG = "QiangKe-JWC"
    private const val CURRENT_TERM = "2026-2027-1-1"
    private const val DEAL_TYPE_NO_SEATS = "__NO_SEATS__"
    private const val ENRICH_BATCH_INTERVAL_MS = 200L
    private const val ENRICH_CONCURRENCY = 6
    private const val ENRICH_MAX = 40
    private const val PAGE_SIZE = 100
    private const val POOL_CACHE_MAX = 8
    private const val POOL_CACHE_TTL_MS = 8000L

    interface CourseListCallback {
        fun onCoursesLoaded(courses: List<Course>)
        fun onCoursesUpdated(courses: List<Course>) {}
        fun onError(message: String)
    }

    interface CourseDetailCallback {
        fun onDetailLoaded(detail: CourseDetail)
        fun onError(message: String)
    }

    internal interface FallbackCallback<T> {
        fun onSuccess(body: T)
        fun onHttpRedirect()
        fun onNeedVPNAuth()
        fun onFinalError(msg: String)
    }

    private class PoolPayload(val recognized: Boolean, val entries: List<PoolEntry>)

    @Volatile
    internal var cachedRequired: Pair<String, Double>? = null

    @Volatile
    var onOpenStateProbed: ((String, OpenState) -> Unit)? = null

    @Volatile
    internal var selectFajhh: String? = null

    @Volatile
    internal var selectToken: String? = null

    @Volatile
    internal var selectedBaseline: Map<String, MyTimetableParser.SelectedEntry>? = null

    private val detailRequested: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val seqPattern = Regex("^\\d{1,6}$")
    private val selectPools = listOf(
        Triple("student/courseSelect/freeCourse/courseList", "5", "自由选课"),
        Triple("student/courseSelect/planCourse/courseList", "2", "方案选课"),
        Triple("student/courseSelect/schoolCourse/courseList", "3", "校任选课")
    )

    @Volatile
    private var currentTerm = CURRENT_TERM
    private val poolCache = ConcurrentHashMap<String, Pair<PoolPayload, Long>>()
    private val capacityKeys = setOf("xss", "jxrl", "zxrl", "bkskrl", "rlbl", "kxrl", "capacity")
    private val enrolledKeys = setOf("yxzrs", "yxrs", "ztrs", "enrolled")

    fun detailAlreadyRequested(courseId: String): Boolean = courseId in detailRequested
    fun clearDetailRequests() { detailRequested.clear() }

    fun loadAvailableCourses(page: Int = 1, rows: Int = PAGE_SIZE, callback: CourseListCallback) {
        val vpn2 = NetworkManager.isVPN2Active
        Log.d(TAG, "搜索课程课表 (VPN2=$vpn2)")
        val svc = if (vpn2) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
        val label = if (vpn2) "VPN2课表" else "内网课表"
        // The course search starts only after this page request succeeds. Its body is not used.
        doCall(svc.getCourseCurriculumPage(), label).execute(object : FallbackCallback<String> {
            override fun onSuccess(body: String) { searchAndParse(svc, label, callback) }
            override fun onNeedVPNAuth() { callback.onError("需要 VPN 认证") }
            override fun onHttpRedirect() { callback.onError("登录过期") }
            override fun onFinalError(msg: String) { callback.onError("课表页加载失败: $msg") }
        })
    }

    internal fun searchAndParse(svc: JwcWebService, label: String, callback: CourseListCallback) {
        fetchCoursePages(svc, label, 1, LinkedHashMap(), callback)
    }

    /** 翻页抓取整个课表：每页 PAGE_SIZE 条，用 pageNum 依次取完。 */
    internal fun fetchCoursePages(
        svc: JwcWebService, label: String, pageNum: Int,
        accumulated: LinkedHashMap<String, Course>, callback: CourseListCallback
    ) {
        val params = mapOf(
            "zxjxjhh" to CURRENT_TERM, "kkxsh" to "", "kcm" to "", "kch" to "",
            "kxh" to "", "kclb" to "", "pageNum" to pageNum.toString(), "pageSize" to PAGE_SIZE.toString()
        )
        doCall(svc.searchCurriculumData(params), "${label}搜索p$pageNum").execute(object : FallbackCallback<String> {
            override fun onSuccess(body: String) {
                val parsed = JsonCourseParser.parseFromJson(body)
                // putIfAbsent keeps the first copy of a repeated id. LinkedHashMap keeps the order
                // in which pages returned them.
                for (c in parsed) accumulated.putIfAbsent(c.id, c)  // 按 id 去重
                // A full page means more may follow. If the total is an exact multiple of
                // PAGE_SIZE, one extra request returns a short page and ends the loop.
                if (parsed.size >= PAGE_SIZE) {
                    fetchCoursePages(svc, label, pageNum + 1, accumulated, callback)  // 可能还有下一页
                } else {
                    finishCourseSearch(svc, label, accumulated.values.toList(), callback)
                }
            }
            override fun onNeedVPNAuth() = finishOrError("VPN2 认证已失效", svc, label, accumulated, callback)
            override fun onHttpRedirect() = finishOrError("登录已过期", svc, label, accumulated, callback)
            override fun onFinalError(msg: String) = finishOrError(msg, svc, label, accumulated, callback)
        })
    }

    internal fun finishOrError(msg: String, svc: JwcWebService, label: String,
                               accumulated: LinkedHashMap<String, Course>, callback: CourseListCallback) {
        // Once at least one page has arrived, a later failure returns the partial list instead of
        // an error.
        if (accumulated.isNotEmpty()) {
            Log.w(TAG, "$label 分页中断（$msg），返回已拉取的 ${accumulated.size} 门")
            finishCourseSearch(svc, label, accumulated.values.toList(), callback)
        } else {
            callback.onError(msg)
        }
    }

    internal fun finishCourseSearch(svc: JwcWebService, label: String, courses: List<Course>, callback: CourseListCallback) {
        // An empty list is reported as an error, so enrichment and onCoursesLoaded are never
        // reached with no courses.
        if (courses.isEmpty()) {
            callback.onError("未能解析课程数据，请查看Logcat排查")
            return
        }
        Log.d(TAG, "$label 分页完成，共 ${courses.size} 门")
        enrichWithSchedule(svc, label, courses, callback)
    }

    /** 先回调原始列表，再按批（每批 ENRICH_CONCURRENCY 门）查询前 ENRICH_MAX 门的详情，
     *  补全时间、地点、教师、学分、类别、校区、容量等，并按结果通知开课状态。 */
    private fun enrichWithSchedule(svc: JwcWebService, label: String, courses: List<Course>, callback: CourseListCallback) {
        callback.onCoursesLoaded(courses)
        val mainHandler = Handler(Looper.getMainLooper())
        // Only the first ENRICH_MAX courses are looked up. Later ones keep their list data in
        // every update.
        val toEnrich = courses.take(ENRICH_MAX)
        val enrichedMap = LinkedHashMap<String, Course>()
        var aborted = false

        // Must give the same key in enrichCourse and mergedList, or merged entries never replace
        // the originals. For example, id "jwc_ABC_01" with courseCode "ABC" gives "ABC_01".
        fun keyOf(c: Course) = "${c.courseCode}_${c.id.removePrefix("jwc_${c.courseCode}_")}"
        fun mergedList() = courses.map { enrichedMap[keyOf(it)] ?: it }
        fun logSummary() {
            val withSchedule = enrichedMap.values.count { it.schedule.isNotEmpty() }
            val withCapacity = enrichedMap.values.count { it.capacity > 0 }
            Log.d(TAG, "$label 详情批量完成: ${enrichedMap.size}/${toEnrich.size} ($withSchedule 门有时间, $withCapacity 门有容量)")
            // 所有时段都是第 1-18 周的课程视为缺少周次数据
            val allWeeks = (1..18).toSet()
            val noWeek = enrichedMap.values.filterNot { c ->
                if (c.schedule.isBlank()) true
                else {
                    val slots = ScheduleParser.parse(c.schedule)
                    slots.isEmpty() || !slots.all { s -> s.weeks == allWeeks }
                }
            }
            if (noWeek.isNotEmpty()) {
                Log.d(TAG, "$label 无周次数据课程(${noWeek.size}): ${noWeek.joinToString("、") { "${it.courseName}(${it.coursePlatformSerial})" }}")
            }
        }
        // 每个终态（成功/重定向/VPN失效/网络失败）都要让本批计数减一，否则批次无法结束。
        fun enrichCourse(c: Course, done: () -> Unit) {
            val courseCode = c.courseCode
            val courseSeq = c.id.removePrefix("jwc_${c.courseCode}_")
            // The id is marked before the request and removed again on any failure. Only a
            // successful lookup stays marked in detailRequested.
            detailRequested += c.id
            doCall(svc.lookupCourseDetail(CURRENT_TERM, courseCode, courseSeq), "${label}Dtl").execute(object : FallbackCallback<String> {
                override fun onSuccess(body: String) {
                    val detail = parseCourseDetail(body, courseCode)
                    // Detail values replace list values only when non-empty or positive. A detail
                    // count of 0 keeps the old enrolled figure. An unparseable detail keeps the
                    // course unchanged but still records it and reports its state.
                    val merged = if (detail == null) c else c.copy(
                        schedule = detail.rawSchedule.ifEmpty { c.schedule },
                        location = detail.rawLocation.ifEmpty { c.location },
                        teacher = detail.teacher.ifBlank { c.teacher },
                        credits = if (detail.credits > 0f) detail.credits else c.credits,
                        category = normalizeDetailCategory(detail.category, c.category),
                        campus = detail.campus.ifBlank { c.campus },
                        capacity = if (detail.capacity > 0) detail.capacity else c.capacity,
                        enrolled = if (detail.enrolled > 0) detail.enrolled else c.enrolled
                    )
                    enrichedMap[keyOf(c)] = merged
                    // A course counts as scheduled if it has any schedule text or a positive
                    // capacity.
                    val state = if (merged.schedule.isNotBlank() || merged.capacity > 0) OpenState.SCHEDULED else OpenState.NOT_SCHEDULED
                    onOpenStateProbed?.invoke(c.id, state)
                    done()
                }
                override fun onHttpRedirect() {
                    Log.w(TAG, "$label 详情补全中断: 登录已过期")
                    detailRequested.remove(c.id)  // 允许重试
                    aborted = true; done()
                }
                override fun onNeedVPNAuth() {
                    Log.w(TAG, "$label 详情补全中断: VPN2 认证已失效")
                    detailRequested.remove(c.id)
                    aborted = true; done()
                }
                // Plain network failures do not set aborted, so the remaining batches still run.
                override fun onFinalError(msg: String) {
                    detailRequested.remove(c.id)
                    done()
                }
            })
        }
        fun loadRange(start: Int) {
            // An abort stops new batches but lets the current one finish. The summary is skipped
            // if nothing was enriched.
            if (aborted || start >= toEnrich.size) { if (enrichedMap.isNotEmpty()) logSummary(); return }
            // With 40 courses and a concurrency of 6, the batches are 0–5, 6–11, … 36–39, so there
            // are 7 batches.
            val end = minOf(start + ENRICH_CONCURRENCY, toEnrich.size)
            val batch = toEnrich.subList(start, end).toList()
            var remaining = batch.size
            fun onBatchDone() {
                // Runs only once every call in the batch has reported. Each update sends the whole
                // list, with enriched entries swapped in. After an abort the summary is logged
                // here, because loadRange is not called again.
                if (remaining == 0) {
                    callback.onCoursesUpdated(mergedList())
                    if (aborted) logSummary()
                    else mainHandler.postDelayed({ loadRange(end) }, ENRICH_BATCH_INTERVAL_MS)
                }
            }
            for (c in batch) {
                enrichCourse(c) { remaining--; onBatchDone() }
            }
        }

        loadRange(0)
    }

    fun loadCourseDetail(courseCode: String, courseSequenceCode: String, callback: CourseDetailCallback) {
        val vpn2 = NetworkManager.isVPN2Active
        val svc = if (vpn2) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
        val label = if (vpn2) "VPN2课程详情" else "内网课程详情"
        Log.d(TAG, "加载课程详情: $courseCode (课序号=$courseSequenceCode), VPN2=$vpn2")
        doCall(svc.lookupCourseDetail(CURRENT_TERM, courseCode, courseSequenceCode), label)
            .execute(object : FallbackCallback<String> {
                override fun onSuccess(body: String) {
                    val detail = parseCourseDetail(body, courseCode)
                    // Only a parsed detail is cached and delivered. A null result goes to onError.
                    if (detail == null) {
                        callback.onError("未能解析课程详情（返回非JSON）")
                        return
                    }
                    CourseDetailCache.put(courseCode, courseSequenceCode, detail)
                    Log.d(TAG, "课程详情就绪: ${detail.courseName}, 教师=${detail.teacher}, 学分=${detail.credits}, 周=${detail.weeks?.size}, 容量=${detail.capacity}")
                    callback.onDetailLoaded(detail)
                }
                override fun onNeedVPNAuth() { callback.onError("需要 VPN 认证") }
                override fun onHttpRedirect() { callback.onError("登录过期") }
                override fun onFinalError(msg: String) { callback.onError("课程详情加载失败: $msg") }
            })
    }

}
