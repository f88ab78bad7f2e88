/*
 * Wraps the academic web service behind one shared singleton, using callback-based Retrofit calls
 * that are chained through FallbackCall so that each request ends in one of four outcomes. Course
 * lists are fetched page by page, deduplicated, handed to the caller, and then enriched in timed
 * batches of detail lookups that push updated lists as each batch completes. Course selection
 * works in stages: it loads or reuses a token and fajhh context, probes the three selection pools
 * in order to find a dealType and remaining seats, submits, follows up with the queue step, and
 * confirms the outcome by re-reading the personal timetable. State shared across calls is held in
 * volatile fields and concurrent maps, namely the selection token and fajhh, the active term taken
 * from pool hits, the pool cache, the set of requested details and the cached credit requirement.
 * The remaining members parse student info, credit progress, plan courses and course tables out of
 * the service's JSON and HTML.
 */
package com.peldalia.qiangke.data.repository

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peldalia.qiangke.data.model.CategoryCredit
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.CourseDetail
import com.peldalia.qiangke.data.model.MyCourse
import com.peldalia.qiangke.data.model.OpenState
import com.peldalia.qiangke.data.model.PlanCourse
import com.peldalia.qiangke.data.model.Priority
import com.peldalia.qiangke.data.model.ScheduleEntry
import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.network.JwcWebService
import com.peldalia.qiangke.network.NetworkManager
import com.peldalia.qiangke.util.CourseCategoryNormalizer
import com.peldalia.qiangke.util.CourseSeatRules
import com.peldalia.qiangke.util.InfoPageParser
import com.peldalia.qiangke.util.MyTimetableParser
import com.peldalia.qiangke.util.PlanCompletionTreeParser
import com.peldalia.qiangke.util.ScheduleParser
import com.peldalia.qiangke.util.SelectionResponseParser
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 教务系统 API 交互仓库
 */

object CourseApiRepository {

    private const val TAG = "QiangKe-JWC"
    /**
     * Term string used by the curriculum search and by detail lookups, and the starting value of
     * currentTerm. Pool hits can later replace currentTerm, but these requests keep using this
     * constant.
     */
    private const val CURRENT_TERM = "2026-2027-1-1"
    /**
     * Sentinel dealType for a class found in a pool that has no seats left. It is kept apart from
     * the real pool dealTypes and from null, which means the class was not found in any pool.
     */
    private const val DEAL_TYPE_NO_SEATS = "__NO_SEATS__"
    /**
     * Pause between enrichment batches. It is posted on the main looper after every course in a
     * batch has reported.
     */
    private const val ENRICH_BATCH_INTERVAL_MS = 200L
    /**
     * Number of detail lookups in flight per enrichment batch. With 40 courses the batches are
     * 0-5, 6-11 and so on up to 36-39, which makes seven batches, the last holding four courses.
     */
    private const val ENRICH_CONCURRENCY = 6
    /**
     * Only this many courses from the start of the list get detail enrichment. Any courses after
     * that stay exactly as the search returned them.
     */
    private const val ENRICH_MAX = 40
    /**
     * Page size sent to the curriculum search. A page that returns fewer rows than this is taken
     * as the last page.
     */
    private const val PAGE_SIZE = 100
    private const val POOL_CACHE_MAX = 8
    private const val POOL_CACHE_TTL_MS = 8000L

    /**
     * Search results are delivered in two stages: onCoursesLoaded fires once with the raw list,
     * and onCoursesUpdated fires after each enrichment batch. The default for onCoursesUpdated is
     * a no-op, so callers that only want the first list can ignore it.
     */
    interface CourseListCallback {
        fun onCoursesLoaded(courses: List<Course>)
        fun onCoursesUpdated(courses: List<Course>) {}
        fun onError(message: String)
    }

    interface CourseDetailCallback {
        fun onDetailLoaded(detail: CourseDetail)
        fun onError(message: String)
    }

    /**
     * These are the terminal outcomes a FallbackCall reports. Every caller in this object maps
     * each of them onto its own callback, so when adding a new outcome path, make sure that every
     * listener still completes.
     */
    internal interface FallbackCallback<T> {
        fun onSuccess(body: T)
        fun onHttpRedirect()
        fun onNeedVPNAuth()
        fun onFinalError(msg: String)
    }

    /**
     * recognized is true when the response had at least one of the known list structures, even if
     * that list was empty. Only a recognized payload that has entries counts as a usable pool.
     */
    private class PoolPayload(val recognized: Boolean, val entries: List<PoolEntry>)

    /**
     * Holds a student id paired with the required total credits. fetchRequiredCredits reuses it
     * only when the id matches and the value is above zero.
     */
    @Volatile
    internal var cachedRequired: Pair<String, Double>? = null

    /**
     * Called from the enrichment success path with a course id and either SCHEDULED or
     * NOT_SCHEDULED. It runs on whatever thread delivers the network response.
     */
    @Volatile
    var onOpenStateProbed: ((String, OpenState) -> Unit)? = null

    /**
     * This is half of the selection context. ensureSelectContext reuses it only when both this
     * field and selectToken are non-blank, and refreshContextAndRetrySelect resets it to null.
     */
    @Volatile
    internal var selectFajhh: String? = null

    /**
     * Replaced by any non-blank token found in a JSON selection reply and cleared before a refresh
     * retry. Since it is volatile, concurrent submissions see the latest token.
     */
    @Volatile
    internal var selectToken: String? = null

    /**
     * Already-selected entries keyed by SelectedEntry.key. snapshotSelectedBaseline fills it and
     * clearSelectedBaseline drops it; a failed snapshot leaves the old value in place.
     */
    @Volatile
    internal var selectedBaseline: Map<String, MyTimetableParser.SelectedEntry>? = null

    /**
     * Ids whose detail lookup has been started by enrichment. The id is added before the request
     * and removed again on any failure, so only successful or still-pending lookups stay marked. A
     * concurrent key set is used because responses can arrive on different threads.
     */
    private val detailRequested: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Accepts 1 to 6 ASCII digits only. For example, "01" passes, while "A1" or "1234567" causes
     * selectCourse to refuse the submission.
     */
    private val seqPattern = Regex("^\\d{1,6}$")
    /**
     * Each entry holds the pool list path, the dealType to submit and a display name. tryPool
     * walks them in this order and the first hit wins, so reordering the list changes which
     * dealType is chosen when a class appears in more than one pool.
     */
    private val selectPools = listOf(
        Triple("student/courseSelect/freeCourse/courseList", "5", "自由选课"),
        Triple("student/courseSelect/planCourse/courseList", "2", "方案选课"),
        Triple("student/courseSelect/schoolCourse/courseList", "3", "校任选课")
    )

    /**
     * Starts as CURRENT_TERM and is overwritten by the term of any pool entry that matches. It
     * feeds kcIds in buildSelectFormParams and is exposed through activeTerm.
     */
    @Volatile
    private var currentTerm = CURRENT_TERM
    /**
     * Maps a key of the form "path|xq|jc" to the parsed payload and the time it was stored in
     * milliseconds, so that repeated probes of the same pool and slot skip the network.
     */
    private val poolCache = ConcurrentHashMap<String, Pair<PoolPayload, Long>>()
    /**
     * These names are compared against JSON keys after lowercasing them with Locale.ROOT. A server
     * field "XSS" or "Xss" therefore matches "xss".
     */
    private val capacityKeys = setOf("xss", "jxrl", "zxrl", "bkskrl", "rlbl", "kxrl", "capacity")
    private val enrolledKeys = setOf("yxzrs", "yxrs", "ztrs", "enrolled")

    /**
     * Returns true from the moment enrichment starts a lookup for the id. It becomes false again
     * only if that lookup fails or clearDetailRequests is called.
     */
    fun detailAlreadyRequested(courseId: String): Boolean = courseId in detailRequested
    fun clearDetailRequests() { detailRequested.clear() }

    // ═══════════════════════════════════════════
    //  工具：请求执行器
    // ═══════════════════════════════════════════

    /** fallback 条目：call + 标签 */
    internal class FallbackEntry<T>(val call: Call<T>, val label: String)

    /** Fluent 链式构建 1 级 fallback */
    internal class FallbackCall<T>(
        private val primary: FallbackEntry<T>,
        private var fallback: FallbackEntry<T>? = null
    ) {
        /**
         * Replaces any earlier fallback, so the chain is never more than one level deep. The
         * builder returns itself so the call can be chained.
         */
        fun fallback(call: Call<T>, label: String): FallbackCall<T> {
            fallback = FallbackEntry(call, label)
            return this
        }

        /**
         * The primary entry always runs first. The fallback entry runs only if
         * ExecuteEntryCallback later calls tryFallback.
         */
        fun execute(callback: FallbackCallback<T>) {
            executeEntry(primary, callback)
        }

        private fun executeEntry(entry: FallbackEntry<T>, callback: FallbackCallback<T>) {
            Log.d("QiangKe-JWC", "请求: ${entry.label}")

            // The callback is given this FallbackCall so it can route a failure into tryFallback,
            // which either tries the fallback entry or ends with onFinalError.
            entry.call.enqueue(ExecuteEntryCallback(entry, callback, this))
        }

        // 有 fallback 则改走 fallback，否则把原因作为最终错误交给回调
        internal fun tryFallback(reason: String, callback: FallbackCallback<T>) {
            if (fallback != null) {
                Log.d("QiangKe-JWC", "$reason → 尝试 VPN2 fallback")
                executeEntry(fallback!!, callback)
            } else {
                // With no fallback, a reason containing "failed to connect" is replaced by a
                // campus-network hint. Any other reason reaches onFinalError unchanged.
                callback.onFinalError(
                    if (reason.contains("failed to connect")) "教务系统内网不可达，请连接校园网后重试"
                    else reason
                )
            }
        }
    }
    /** 把请求包装为 FallbackCall */
    internal fun <T> doCall(call: Call<T>, label: String): FallbackCall<T> {
        // The returned chain has no fallback entry. None of the requests in this object add one,
        // so for them a failure inside tryFallback ends in onFinalError.
        return FallbackCall(FallbackEntry(call, label))
    }

    interface MyTimetableCallback {
        fun onLoaded(courses: List<MyCourse>)
        fun onError(message: String)
    }

    /**
     * Both methods carry the course id, so one callback can serve several submissions at once.
     */
    interface SelectCallback {
        fun onSuccess(courseId: String, message: String)
        fun onFailed(courseId: String, reason: String)
    }

    interface StudentInfoCallback {
        fun onInfoLoaded(info: StudentInfo)
        fun onError(message: String)
    }
    // ==================== Internal data holders ====================

    internal data class CreditInfo(
        val completed: Double = 0.0,
        val target: Double = 0.0,
        val minCredits: Double = 0.0,
        val requiredCredits: Double = 0.0,
        val planName: String = "",
        val totalCourses: Int = 0,
        val passedCourses: Int = 0,
        val groupCompleted: Int = 0,
        val groupTotal: Int = 0,
        val planCourses: List<PlanCourse> = emptyList(),
        val categoryCredits: List<CategoryCredit> = emptyList(),
        val hasData: Boolean = false
    )
    /** 选课池探测结果：dealType 为 null 表示池中未找到该教学班。 */
    internal class PoolProbe(
        val dealType: String?,
        val poolName: String,
        val kyl: Int?,
        val poolUsable: Boolean
    )

    // ==================== 候补池探测 ====================

    enum class PoolAvailability { OPEN, NO_SEATS, ABSENT, UNKNOWN }

    /**
     * remaining is the pool's kyl value. It is null when the pool did not report it or the class
     * was not found, and poolName is empty in the not-found case.
     */
    data class PoolProbeResult(
        val availability: PoolAvailability,
        val remaining: Int?,
        val poolName: String
    )
    /**
     * One listed class from a pool response. kyl is null when the field was absent or JSON null,
     * and term may be blank.
     */
    private class PoolEntry(val kch: String, val kxh: String, val kyl: Int?, val term: String)

    /**
     * The service is chosen from the VPN2 flag at the time of the call. The curriculum page body
     * is never read; a successful load only opens the way to the paged search, and every failure
     * is reported directly to the callback.
     */
    fun loadAvailableCourses(page: Int = 1, rows: Int = PAGE_SIZE, callback: CourseListCallback) {
        val vpn2 = NetworkManager.isVPN2Active
        Log.d(TAG, "搜索课程课表 (VPN2=$vpn2)")
        val svc = if (vpn2) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
        val label = if (vpn2) "VPN2课表" else "内网课表"
        doCall(svc.getCourseCurriculumPage(), label).execute(object : FallbackCallback<String> {
            override fun onSuccess(body: String) { searchAndParse(svc, label, callback) }
            override fun onNeedVPNAuth() { callback.onError("需要 VPN 认证") }
            override fun onHttpRedirect() { callback.onError("登录过期") }
            override fun onFinalError(msg: String) { callback.onError("课表页加载失败: $msg") }
        })
    }

    /**
     * Always starts at page 1 with an empty insertion-ordered map, which keeps the course order as
     * the server returns it across pages.
     */
    internal fun searchAndParse(svc: JwcWebService, label: String, callback: CourseListCallback) {
        fetchCoursePages(svc, label, 1, LinkedHashMap(), callback)
    }

    /** 翻页抓取整个课表：每页 PAGE_SIZE 条，用 pageNum 依次取完。 */
    internal fun fetchCoursePages(
        svc: JwcWebService, label: String, pageNum: Int,
        accumulated: LinkedHashMap<String, Course>, callback: CourseListCallback
    ) {
        // Every filter is sent empty, so each page covers the whole term's curriculum and only
        // pageNum changes between calls.
        val params = mapOf(
            "zxjxjhh" to CURRENT_TERM, "kkxsh" to "", "kcm" to "", "kch" to "",
            "kxh" to "", "kclb" to "", "pageNum" to pageNum.toString(), "pageSize" to PAGE_SIZE.toString()
        )
        doCall(svc.searchCurriculumData(params), "${label}搜索p$pageNum").execute(object : FallbackCallback<String> {
            override fun onSuccess(body: String) {
                val parsed = JsonCourseParser.parseFromJson(body)
                // putIfAbsent keeps the first copy of an id seen on any page. Later duplicates are
                // dropped, and they do not count toward the final list even though they still
                // count toward parsed.size for the paging decision.
                for (c in parsed) accumulated.putIfAbsent(c.id, c)  // 按 id 去重
                // Paging decision, for example with 250 rows: the pages return 100, 100 and 50, so
                // the third call finishes. With exactly 200 rows a third, empty page is requested
                // before finishing.
                if (parsed.size >= PAGE_SIZE) {
                    fetchCoursePages(svc, label, pageNum + 1, accumulated, callback)  // 可能还有下一页
                } else {
                    finishCourseSearch(svc, label, accumulated.values.toList(), callback)
                }
            }
            // Any interruption falls through to finishOrError, so pages already fetched are still
            // delivered instead of being discarded.
            override fun onNeedVPNAuth() = finishOrError("VPN2 认证已失效", svc, label, accumulated, callback)
            override fun onHttpRedirect() = finishOrError("登录已过期", svc, label, accumulated, callback)
            override fun onFinalError(msg: String) = finishOrError(msg, svc, label, accumulated, callback)
        })
    }

    /**
     * If at least one course has been gathered, the error is only logged and the partial list goes
     * through the normal finish path. The message reaches the caller only when nothing was
     * fetched.
     */
    internal fun finishOrError(msg: String, svc: JwcWebService, label: String,
                               accumulated: LinkedHashMap<String, Course>, callback: CourseListCallback) {
        if (accumulated.isNotEmpty()) {
            Log.w(TAG, "$label 分页中断（$msg），返回已拉取的 ${accumulated.size} 门")
            finishCourseSearch(svc, label, accumulated.values.toList(), callback)
        } else {
            callback.onError(msg)
        }
    }

    internal fun finishCourseSearch(svc: JwcWebService, label: String, courses: List<Course>, callback: CourseListCallback) {
        // An empty result is always an error here, whether the search returned nothing or parsing
        // failed, so enrichment never starts on an empty list.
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
        // The raw list is delivered before any detail request so the UI can render at once. Every
        // later change arrives through onCoursesUpdated as a full list in the same order.
        callback.onCoursesLoaded(courses)
        // Batch scheduling goes through the main looper. Each batch therefore starts after the
        // delay on the main thread, whichever thread finished the previous one.
        val mainHandler = Handler(Looper.getMainLooper())
        val toEnrich = courses.take(ENRICH_MAX)
        val enrichedMap = LinkedHashMap<String, Course>()
        // Set by redirect or VPN-auth failures. Once true, no new batch starts, but responses
        // already in flight still count down and update the list.
        var aborted = false

        // Builds "code_seq" from the id by dropping the "jwc_<code>_" prefix. For example, code
        // "A1" with id "jwc_A1_01" gives "A1_01".
        fun keyOf(c: Course) = "${c.courseCode}_${c.id.removePrefix("jwc_${c.courseCode}_")}"
        // Maps over the full original list, so courses outside the first ENRICH_MAX, or not yet
        // enriched, keep their search values and positions.
        fun mergedList() = courses.map { enrichedMap[keyOf(it)] ?: it }
        fun logSummary() {
            val withSchedule = enrichedMap.values.count { it.schedule.isNotEmpty() }
            val withCapacity = enrichedMap.values.count { it.capacity > 0 }
            Log.d(TAG, "$label 详情批量完成: ${enrichedMap.size}/${toEnrich.size} ($withSchedule 门有时间, $withCapacity 门有容量)")
            // 所有时段都是第 1-18 周的课程视为缺少周次数据
            val allWeeks = (1..ScheduleParser.TOTAL_WEEKS).toSet()
            // filterNot keeps courses whose schedule is non-blank, parses to at least one slot,
            // and has every slot spanning all weeks. Blank or unparsable schedules are excluded
            // from this log line.
            val noWeek = enrichedMap.values.filterNot { c ->
                if (c.schedule.isBlank()) true
                else {
                    val slots = ScheduleParser.parse(c.schedule)
                    slots.isEmpty() || !slots.all { s -> s.weeks == allWeeks }
                }
            }
            if (noWeek.isNotEmpty()) {
                Log.d(TAG, "$label 无周次数据课程(${noWeek.size}): ${noWeek.joinToString("、") { "${it.name}(${it.courseCode})" }}")
            }
        }
        // 每个终态（成功/重定向/VPN失效/网络失败）都要让本批计数减一，否则批次无法结束。
        fun enrichCourse(c: Course, done: () -> Unit) {
            val courseCode = c.courseCode
            val courseSeq = c.id.removePrefix("jwc_${c.courseCode}_")
            // Marked before the request so detailAlreadyRequested reports true while the lookup is
            // in flight.
            detailRequested += c.id
            doCall(svc.lookupCourseDetail(CURRENT_TERM, courseCode, courseSeq), "${label}Dtl").execute(object : FallbackCallback<String> {
                override fun onSuccess(body: String) {
                    // A null parse keeps c unchanged, but it is still stored and counted as
                    // enriched. The open state is then derived from the search values.
                    val detail = parseCourseDetail(body, courseCode)
                    // A field from the detail wins only when it is non-empty or positive. For
                    // example, a detail capacity of 0 keeps a search capacity of 30, while a
                    // detail capacity of 45 replaces it.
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
                    // A course counts as scheduled when it has any schedule text or a positive
                    // capacity after merging. Otherwise it is reported as not scheduled.
                    val state = if (merged.schedule.isNotBlank() || merged.capacity > 0) OpenState.SCHEDULED else OpenState.NOT_SCHEDULED
                    onOpenStateProbed?.invoke(c.id, state)
                    done()
                }
                override fun onHttpRedirect() {
                    Log.w(TAG, "$label 详情补全中断: 登录已过期")
                    detailRequested.remove(c.id)  // 允许重试
                    // Aborting stops loadRange from posting the next batch. done() must still be
                    // called so that this batch's counter reaches zero and the partial list is
                    // published.
                    aborted = true; done()
                }
                override fun onNeedVPNAuth() {
                    Log.w(TAG, "$label 详情补全中断: VPN2 认证已失效")
                    detailRequested.remove(c.id)
                    aborted = true; done()
                }
                // A plain network failure skips only this course. Later batches still run, and the
                // id becomes eligible for another request.
                override fun onFinalError(msg: String) {
                    detailRequested.remove(c.id)
                    done()
                }
            })
        }
        // Each call sends one batch and schedules itself again only after every course in that
        // batch has reported, so at most ENRICH_CONCURRENCY lookups run at once.
        fun loadRange(start: Int) {
            // This is the normal end of the chain. The summary is logged only if at least one
            // course was enriched, and an aborted run returns before sending anything new.
            if (aborted || start >= toEnrich.size) { if (enrichedMap.isNotEmpty()) logSummary(); return }
            // Clamps the batch to the list end. With 40 courses and start 36, end is 40 and the
            // batch holds 4 courses.
            val end = minOf(start + ENRICH_CONCURRENCY, toEnrich.size)
            // Copies the sublist so the batch does not depend on the backing list view.
            val batch = toEnrich.subList(start, end).toList()
            // Counts down once per course outcome. Zero means every lookup in the batch has
            // reported.
            var remaining = batch.size
            fun onBatchDone() {
                // Runs once per batch when the last outcome arrives. It publishes the merged list,
                // then either logs the summary after an abort or posts the next range after the
                // interval.
                if (remaining == 0) {
                    callback.onCoursesUpdated(mergedList())
                    if (aborted) logSummary()
                    else mainHandler.postDelayed({ loadRange(end) }, ENRICH_BATCH_INTERVAL_MS)
                }
            }
            for (c in batch) {
                // Outcomes can arrive in any order. Only the decrement reaching zero matters.
                enrichCourse(c) { remaining--; onBatchDone() }
            }
        }

        loadRange(0)
    }

    /**
     * A parsed detail is stored in CourseDetailCache under the code and sequence before the
     * callback runs, so later reads can reuse it. A body that cannot be parsed becomes an error
     * and nothing is cached.
     */
    fun loadCourseDetail(courseCode: String, courseSequenceCode: String, callback: CourseDetailCallback) {
        val vpn2 = NetworkManager.isVPN2Active
        val svc = if (vpn2) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
        val label = if (vpn2) "VPN2课程详情" else "内网课程详情"
        Log.d(TAG, "加载课程详情: $courseCode (课序号=$courseSequenceCode), VPN2=$vpn2")
        doCall(svc.lookupCourseDetail(CURRENT_TERM, courseCode, courseSequenceCode), label)
            .execute(object : FallbackCallback<String> {
                override fun onSuccess(body: String) {
                    val detail = parseCourseDetail(body, courseCode)
                    if (detail == null) {
                        callback.onError("未能解析课程详情（返回非JSON）")
                        return
                    }
                    CourseDetailCache.put(courseCode, courseSequenceCode, detail)
                    Log.d(TAG, "课程详情就绪: ${detail.courseName}, 教师=${detail.teacher}, 学分=${detail.credits}, 时段=${detail.scheduleList.size}, 容量=${detail.capacity}")
                    callback.onDetailLoaded(detail)
                }
                override fun onNeedVPNAuth() { callback.onError("需要 VPN 认证") }
                override fun onHttpRedirect() { callback.onError("登录过期") }
                override fun onFinalError(msg: String) { callback.onError("课程详情加载失败: $msg") }
            })
    }

    /**
     * The body goes through parseCourseDetail with an empty course code, and only a result with a
     * positive capacity is reported as loaded. Any other result, including a null parse, ends in
     * onError.
     */
    fun loadSectionAndTime(callback: CourseDetailCallback) {
        val isVPN2 = NetworkManager.isVPN2Active
        val svc = if (isVPN2) NetworkManager.jwcServiceFallback
                  else NetworkManager.jwcService
        val tag = if (isVPN2) "VPN2时间详情" else "内网时间详情"

        Log.d(TAG, "加载上课时间/教室, VPN2=$isVPN2")

        doCall(svc.getSectionAndTime(mapOf("planNumber" to "", "ff" to "f")), tag)
            .execute(object : FallbackCallback<String> {
                override fun onSuccess(body: String) {
                    try {
                        val detail = parseCourseDetail(body, "")
                        if (detail != null && detail.capacity > 0) {
                            Log.d(TAG, "$tag 成功: rawSchedule=${detail.rawSchedule}, capacity=${detail.capacity}")
                            callback.onDetailLoaded(detail)
                        } else {
                            callback.onError("未获取到课程详情")
                        }
                    } catch (e: Exception) {
                        callback.onError("解析失败: ${e.message}")
                    }
                }
                override fun onHttpRedirect() { callback.onError("请求被重定向") }
                override fun onNeedVPNAuth() { callback.onError("VPN认证失败") }
                override fun onFinalError(msg: String) {
                    Log.e(TAG, "$tag 失败: $msg")
                    // A final error message that mentions login, session, authentication or
                    // redirect is reported as an expired login. Everything else is reported as a
                    // network failure that includes the raw message.
                    if (msg.contains("登录", true) || msg.contains("session", true)
                        || msg.contains("认证", true) || msg.contains("重定向")) {
                        callback.onError("登录已过期，请重新登录教务系统")
                    } else {
                        callback.onError("网络请求失败: $msg")
                    }
                }
            })
    }

    /**
     * Adapts the interface callback into the two function parameters that fetchMyTimetable takes.
     */
    fun loadMyTimetable(callback: MyTimetableCallback) {
        fetchMyTimetable(
            onJson = MyTimetableLoaded(callback),
            onError = MyTimetableFailed(callback)
        )
    }

    /**
     * Loads the calendar semester page and passes the service, label and both handlers to the
     * MyTimetableCallback class, which takes over from there. Several callers here reuse it:
     * loading the timetable, taking the baseline snapshot and checking a selection.
     */
    private fun fetchMyTimetable(
        onJson: (String, MyTimetableParser.ParseResult) -> Unit,
        onError: (String) -> Unit
    ) {
        val isVPN2 = NetworkManager.isVPN2Active
        val svc = if (isVPN2) NetworkManager.jwcServiceFallback
                  else NetworkManager.jwcService
        val tag = if (isVPN2) "VPN2个人课表" else "内网个人课表"

        Log.d(TAG, "加载个人课表 VPN2=$isVPN2")

        doCall(svc.getCalendarSemesterCurriculumPage(), tag)
            .execute(com.peldalia.qiangke.data.repository.MyTimetableCallback(
                svc = svc,
                label = tag,
                onJson = onJson,
                onError = onError
            ))
    }

    fun fetchScheduleWithRetry(
        svc: JwcWebService,
        label: String,
        html: String,
        retry: Boolean,
        onJson: (String, MyTimetableParser.ParseResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // Both values come from the page HTML and both are required. If either one is missing, the
        // request stops with a single onError before any network call.
        val planCode = MyTimetableParser.extractPlanCode(html)
        val dynPath = MyTimetableParser.extractDynPath(html)
        if (planCode.isNullOrEmpty() || dynPath.isNullOrEmpty()) {
            onError("无法解析课表学期或动态路径")
            return
        }

        // The POST path is built from the dynamic path taken from the page, so it changes with
        // that page rather than being fixed.
        val postPath = MyTimetableParser.schedulePostPath(dynPath)
        Log.d(TAG, "$label planCode=$planCode dynPath=$dynPath")

        // The retry flag is handed to ScheduleRetryCallback, which decides whether a failed data
        // request may run this step again.
        doCall(svc.postStudentSchedule(postPath, planCode), "${label}数据")
            .execute(ScheduleRetryCallback(
                retry = retry,
                label = label,
                svc = svc,
                onError = onError,
                onJson = onJson
            ))
    }

    /**
     * 审计抽样：分批查询每门课的详情，统计有无排课、请求失败与课序号缺失的门数，
     * 全部完成后转入池探测。只打日志，不改动数据。
     */
    private fun auditSampleFinishOne(
        done: Ref.IntRef, sample: List<Course>, withSchedule: Ref.IntRef,
        noSchedule: Ref.IntRef, failed: Ref.IntRef, noSeq: Ref.IntRef,
        capacityOf: HashMap<String, Int>, poolSampleSize: Int,
        slotOf: HashMap<String, Pair<Int, Int>>
    ) {
        // Every sampled course calls this exactly once, including those skipped for a missing
        // sequence. Only the call that brings done up to the sample size goes on to the summary
        // and the pool audit. For example, with 10 samples only the 10th completion proceeds.
        done.element++
        if (done.element < sample.size) return

        Log.d(TAG, "审计完成: 有排课 ${withSchedule.element} 门 / 无排课 ${noSchedule.element} 门 / 请求失败 ${failed.element} 门 / 课序号缺失 ${noSeq.element} 门")
        if (noSchedule.element == 0) {
            Log.d(TAG, "审计结论: 抽样全部能查到排课 → 检索列表都是本学期已排课教学班")
        } else {
            Log.d(TAG, "审计结论: 有 ${noSchedule.element} 门查不到排课，需进一步核对是否停开")
        }
        if (capacityOf.isNotEmpty()) {
            Log.d(TAG, "审计余量对照将在池探测阶段逐门打印（池余量 vs 详情容量）")
        }

        // Only courses whose first slot was parsed during the detail pass are probed, since pool
        // queries need a day and period.
        val poolSample = sample.filter { slotOf.containsKey(it.id) }.take(poolSampleSize)
        auditPools(poolSample, slotOf, capacityOf)
    }

    private fun auditSampleNextBatch(
        idx: Ref.IntRef, sample: List<Course>, noSeq: Ref.IntRef,
        handler: Handler, done: Ref.IntRef, withSchedule: Ref.IntRef,
        noSchedule: Ref.IntRef, failed: Ref.IntRef,
        capacityOf: HashMap<String, Int>, poolSampleSize: Int,
        slotOf: HashMap<String, Pair<Int, Int>>
    ) {
        // Sends up to six lookups, then posts the next batch 200 ms later without waiting for the
        // current batch to finish. Completion is tracked only through done in
        // auditSampleFinishOne.
        if (idx.element >= sample.size) return
        val end = minOf(idx.element + 6, sample.size)
        val batch = sample.subList(idx.element, end)
        idx.element += 6
        for (c in batch) {
            val kch = c.courseCode
            val kxh = kxhOf(c)
            // A course with no code or sequence is counted and marked finished at once, so the
            // completion count can still reach the sample size.
            if (kch.isBlank() || kxh.isBlank()) {
                noSeq.element++
                auditSampleFinishOne(done, sample, withSchedule, noSchedule, failed, noSeq, capacityOf, poolSampleSize, slotOf)
                continue
            }
            val cId = c.id
            doCall(svcForDetail().lookupCourseDetail("2026-2027-1-1", kch, kxh), "审计Dtl")
                .execute(object : FallbackCallback<String> {
                    override fun onSuccess(body: String) {
                        val d = parseCourseDetail(body, kch)
                        // The same rule as enrichment applies: non-blank schedule text or a
                        // positive capacity means scheduled. The first parsed slot's day and start
                        // period are kept for the pool stage.
                        if (d != null && (d.rawSchedule.isNotBlank() || d.capacity > 0)) {
                            withSchedule.element++
                            capacityOf[cId] = d.capacity
                            val slot = ScheduleParser.parse(d.rawSchedule).firstOrNull()
                            if (slot != null) slotOf[cId] = slot.day to slot.startPeriod
                        } else {
                            noSchedule.element++
                        }
                        auditSampleFinishOne(done, sample, withSchedule, noSchedule, failed, noSeq, capacityOf, poolSampleSize, slotOf)
                    }
                    override fun onHttpRedirect() { failed.element++; auditSampleFinishOne(done, sample, withSchedule, noSchedule, failed, noSeq, capacityOf, poolSampleSize, slotOf) }
                    override fun onNeedVPNAuth() { failed.element++; auditSampleFinishOne(done, sample, withSchedule, noSchedule, failed, noSeq, capacityOf, poolSampleSize, slotOf) }
                    override fun onFinalError(msg: String) { failed.element++; auditSampleFinishOne(done, sample, withSchedule, noSchedule, failed, noSeq, capacityOf, poolSampleSize, slotOf) }
                })
        }
        handler.postDelayed({ auditSampleNextBatch(idx, sample, noSeq, handler, done, withSchedule, noSchedule, failed, capacityOf, poolSampleSize, slotOf) }, 200)
    }

    /** 逐门探测抽样教学班所在的选课池，打印池余量 vs 详情容量。 */
    private fun auditPools(
        sample: List<Course>,
        slotOf: Map<String, Pair<Int, Int>>,
        capacityOf: Map<String, Int>
    ) {
        // An empty sample ends the audit with a warning, so auditPoolsNext is never started with
        // nothing to do.
        if (sample.isEmpty()) {
            Log.w(TAG, "审计池: 无可用样本（需先拿到课表时段）")
            return
        }
        Log.d(TAG, "审计池开始: ${sample.size} 门")
        val handler = Handler(Looper.getMainLooper())
        val hit = Ref.IntRef(); val absent = Ref.IntRef(); val unusable = Ref.IntRef()
        auditPoolsNext(Ref.IntRef(), sample, hit, absent, unusable, arrayListOf(), slotOf, capacityOf, handler)
    }

    /**
     * Probes one course at a time. The next probe is posted 250 ms after the previous one
     * resolves, so pool requests are never issued in parallel here.
     */
    private fun auditPoolsNext(
        i: Ref.IntRef, sample: List<Course>, hit: Ref.IntRef, absent: Ref.IntRef,
        unusable: Ref.IntRef, absentNames: ArrayList<String>,
        slotOf: Map<String, Pair<Int, Int>>, capacityOf: Map<String, Int>,
        handler: Handler
    ) {
        if (i.element >= sample.size) {
            Log.d(TAG, "审计池完成: 命中 ${hit.element} 门 / 池无此教学班 ${absent.element} 门 / 池不可用 ${unusable.element} 门")
            if (absentNames.isNotEmpty()) {
                Log.d(TAG, "审计池无此教学班样例: ${absentNames.take(10).joinToString("、")}")
            }
            return
        }
        val c = sample[i.element++]
        // A course without a recorded slot is probed with day 0 and period 0.
        val (xq, jc) = slotOf[c.id] ?: (0 to 0)
        resolveDealType(c.courseCode.trim(), kxhOf(c), xq, jc) { p ->
            if (p.dealType != null) {
                hit.element++
                if (hit.element <= 8) {
                    Log.d(TAG, "审计池命中: ${c.courseCode}@${kxhOf(c)} ${c.name} " +
                        "池余量=${p.kyl} 详情容量=${capacityOf[c.id]} 池=${p.poolName}")
                }
            } else if (p.poolUsable) {
                absent.element++; absentNames.add("${c.name}(${c.courseCode}@${kxhOf(c)})")
            } else {
                unusable.element++
            }
            handler.postDelayed({ auditPoolsNext(i, sample, hit, absent, unusable, absentNames, slotOf, capacityOf, handler) }, 250)
        }
    }

    /**
     * Reads the VPN2 flag on every call, so each request follows the current network mode.
     */
    private fun svcForDetail(): JwcWebService =
        if (NetworkManager.isVPN2Active) NetworkManager.jwcServiceFallback
        else NetworkManager.jwcService

    fun clearSelectedBaseline() {
        selectedBaseline = null
    }

    /**
     * 拉当前账号个人课表并写入已选基线。成功回 true，否则 false。
     */
    fun snapshotSelectedBaseline(onDone: (Boolean) -> Unit) {
        // Each outcome calls onDone exactly once. An untrusted parse or a load error reports false
        // and leaves the existing baseline untouched.
        fetchMyTimetable(
            onJson = { json, parsed ->
                val entries = trustedSelectedEntries(json, parsed)
                if (entries == null) {
                    onDone(false)
                } else {
                    selectedBaseline = entries.associateBy { it.key }
                    onDone(true)
                }
            },
            onError = { _ -> onDone(false) }
        )
    }

    /** 课表有课却解析不出已选条目时视为不可信，返回 null。 */
    fun trustedSelectedEntries(
        json: String,
        parsed: MyTimetableParser.ParseResult
    ): List<MyTimetableParser.SelectedEntry>? {
        // Example: a timetable with three courses but no parsed selected entries returns null. An
        // empty timetable with no entries returns an empty list, which is accepted.
        val list = MyTimetableParser.parseSelectedEntries(json)
        return if (list.isEmpty() && parsed.courses.isNotEmpty()) null else list
    }

    /**
     * The outcome handling lives in MainPageFallback, which receives the caller's callback.
     */
    internal fun loadFromMainPage(callback: CourseListCallback) {
        val isVPN2 = NetworkManager.isVPN2Active
        val svc = if (isVPN2) NetworkManager.jwcServiceFallback
                  else NetworkManager.jwcService
        val tag = if (isVPN2) "VPN2主页" else "内网主页"

        doCall(svc.getCourseSelectPage(), tag)
            .execute(MainPageFallback(callback))
    }

    /** 当前选课学期（查池命中时按池返回的学期更新）。 */
    val activeTerm: String get() = currentTerm

    /**
     * The checks run in order: a blank course code, then an empty sequence, then a sequence that
     * does not match seqPattern. The first failure reports through onFailed and nothing is sent.
     */
    fun selectCourse(course: Course, callback: SelectCallback) {
        if (course.courseCode.trim().isEmpty()) {
            callback.onFailed(course.id, "课程号缺失，无法提交（id=${course.id}）")
            return
        }
        val kxh = kxhOf(course)
        if (kxh.isEmpty()) {
            callback.onFailed(course.id, "课序号缺失，无法提交（id=${course.id}）")
            return
        }
        if (!seqPattern.matches(kxh)) {
            callback.onFailed(course.id, "课序号非法（$kxh），无法提交（id=${course.id}）")
            return
        }
        submitCourseInternal(course, allowRefresh = true, callback)
    }

    /**
     * Drops a leading "jwc_" and returns the text after the last underscore, trimmed. For example,
     * "jwc_A1_01" gives "01", and an id with no underscore left gives an empty string.
     */
    internal fun kxhOf(course: Course): String =
        course.id.removePrefix("jwc_").substringAfterLast('_', "").trim()

    /**
     * Submission always goes through ensureSelectContext first. SubmitTokenHandler receives the
     * token and fajhh, while a context failure is reported against the course id.
     */
    private fun submitCourseInternal(course: Course, allowRefresh: Boolean, callback: SelectCallback) {
        ensureSelectContext(
            onReady = SubmitTokenHandler(course, callback, allowRefresh),
            onError = { reason -> callback.onFailed(course.id, reason) }
        )
    }

    /**
     * kcIds is "kch@kxh@currentTerm", so it follows the term taken from the last pool hit. Time
     * and slot fields are sent as fixed zero values.
     */
    internal fun buildSelectFormParams(courseName: String, kch: String, kxh: String, fajhh: String, dealType: String): Map<String, String> {
        val kcIds = "$kch@$kxh@$currentTerm"
        return mapOf(
            "dealType" to dealType,
            "kcIds" to kcIds,
            "kcms" to encodeKcms(courseName, kch, kxh),
            "fajhh" to fajhh,
            "sj" to "0_0",
            "searchtj" to "",
            "xq" to "0",
            "jc" to "0",
            "kclbdm" to ""
        )
    }

    // 三池查询结果短期缓存（8 秒有效，最多 8 条）

    private fun cachedPool(key: String): PoolPayload? {
        // An entry older than 8000 ms is removed when it is read, and the lookup then counts as a
        // miss.
        val (v, t) = poolCache[key] ?: return null
        if (System.currentTimeMillis() - t > 8000L) { poolCache.remove(key); return null }
        return v
    }
    private fun putPool(key: String, payload: PoolPayload) {
        // Eviction happens only when the cache holds 8 or more entries. Expired entries are
        // dropped first, and if 8 live entries still remain the whole cache is cleared before the
        // new one is stored.
        if (poolCache.size >= 8) {
            val now = System.currentTimeMillis()
            poolCache.entries.removeAll { now - it.value.second > 8000L }
            if (poolCache.size >= 8) poolCache.clear()
        }
        poolCache[key] = payload to System.currentTimeMillis()
    }
    fun clearPoolCache() = poolCache.clear()

    /**
     * 探测课程所在的选课池，返回 dealType、余量及本轮池是否可用。
     */
    suspend fun probePool(course: Course): PoolProbeResult = suspendCancellableCoroutine { cont ->
        resolveDealType(course) { probe ->
            cont.resume(
                PoolProbeResult(
                    availability = when {
                        // The order matters: the no-seats sentinel is checked before the general
                        // non-null check. Without that, a full class would be reported as OPEN.
                        probe.dealType == "__NO_SEATS__" -> PoolAvailability.NO_SEATS
                        probe.dealType != null -> PoolAvailability.OPEN
                        probe.poolUsable -> PoolAvailability.ABSENT
                        else -> PoolAvailability.UNKNOWN
                    },
                    remaining = probe.kyl,
                    poolName = probe.poolName
                )
            )
        }
    }

    /**
     * Only the first parsed slot of the course schedule is used. A course with no parseable
     * schedule is probed with day 0 and period 0.
     */
    internal fun resolveDealType(course: Course, onResolved: (PoolProbe) -> Unit) {
        val slots = ScheduleParser.parse(course.schedule)
        resolveDealType(
            kch = course.courseCode.trim(),
            kxh = kxhOf(course),
            xq = slots.firstOrNull()?.day ?: 0,
            jc = slots.firstOrNull()?.startPeriod ?: 0,
            onResolved = onResolved
        )
    }

    private fun resolveDealType(
        kch: String, kxh: String, xq: Int, jc: Int,
        onResolved: (PoolProbe) -> Unit
    ) {
        // The "kch@kxh" key is used only in log lines. Cache keys are built per pool in tryPool.
        val key = "$kch@$kxh"
        // VPN2 在线时走备用通道服务，否则走内网服务
        val service = if (NetworkManager.isVPN2Active) NetworkManager.jwcServiceFallback
                      else NetworkManager.jwcService
        // Always starts at the first pool with anyUsable false. Each step either resolves or moves
        // on to idx + 1.
        tryPool(key, xq, jc, onResolved, service, kch, kxh, 0, false)
    }

    /** 依次查询各选课池，命中即回调；全部未命中时回调 dealType 为空的结果。 */
    private fun tryPool(
        key: String,
        xq: Int,
        jc: Int,
        onResolved: (PoolProbe) -> Unit,
        service: JwcWebService,
        kch: String,
        kxh: String,
        idx: Int,
        anyUsable: Boolean
    ) {
        // All pools are exhausted. dealType is null, and poolUsable reports whether any
        // pool listed courses at all.
        if (idx >= selectPools.size) {
            Log.w("QiangKe-JWC", "三池均未命中 $key (xq=$xq jc=$jc)，池可用=$anyUsable")
            onResolved(PoolProbe(dealType = null, poolName = "", kyl = null, poolUsable = anyUsable))
            return
        }
        val (zxjxjhh, dealType, poolName) = selectPools[idx]
        // The 方案选课 pool is always queried with day 0 and period 0, so all courses share one cache
        // entry for it. The other pools are cached separately per day and period, for example
        // "path|3|5".
        val xqArg = if (poolName == "方案选课") 0 else xq
        val jcArg = if (poolName == "方案选课") 0 else jc
        val poolKey = "$zxjxjhh|$xqArg|$jcArg"
        // A fresh cached payload goes straight to completePoolProbe, so matching and usability
        // work exactly as they do for a live response.
        cachedPool(poolKey)?.let { cached ->
            Log.d("QiangKe-JWC", "查池[$poolName] 命中缓存 (xq=$xqArg jc=$jcArg，${cached.entries.size} 条)")
            completePoolProbe(key, poolName, dealType, onResolved, idx, anyUsable, kch, kxh, xq, jc, service, cached)
            return
        }
        doCall(
            service.postPoolCourseList(
                zxjxjhh,
                mapOf(
                    "xq" to xqArg.toString(),
                    "jc" to jcArg.toString()
                )
            ),
            "查池[$poolName]"
        ).execute(object : FallbackCallback<String> {
            override fun onSuccess(body: String) {
                // The parsed payload is cached even when it is unrecognized or empty, which keeps
                // a failing pool from being re-queried for 8 seconds.
                val payload = parsePoolPayload(body)
                putPool(poolKey, payload)
                completePoolProbe(key, poolName, dealType, onResolved, idx, anyUsable, kch, kxh, xq, jc, service, payload)
            }
            override fun onHttpRedirect() {
                // A redirect, an auth failure or a network error moves on to the next pool without
                // changing anyUsable, so a failed pool never counts as usable.
                tryPool(key, xq, jc, onResolved, service, kch, kxh, idx + 1, anyUsable)
            }
            override fun onNeedVPNAuth() { tryPool(key, xq, jc, onResolved, service, kch, kxh, idx + 1, anyUsable) }
            override fun onFinalError(msg: String) {
                Log.w("QiangKe-JWC", "查池[$poolName]失败: $msg")
                tryPool(key, xq, jc, onResolved, service, kch, kxh, idx + 1, anyUsable)
            }
        })
    }

    private fun completePoolProbe(
        key: String,
        poolName: String,
        dealType: String,
        onResolved: (PoolProbe) -> Unit,
        idx: Int,
        anyUsable: Boolean,
        kch: String,
        kxh: String,
        xq: Int,
        jc: Int,
        service: JwcWebService,
        payload: PoolPayload?
    ) {
        // Usability builds up across pools. One recognized, non-empty pool is enough to make a
        // later not-found result mean ABSENT rather than UNKNOWN.
        val usable = anyUsable ||
            (payload?.recognized == true && payload.entries.isNotEmpty())
        val entry = payload?.let { findPoolEntry(it, kch, kxh) }
        if (entry != null) {
            // A hit with a non-blank term updates currentTerm as a side effect, and that changes
            // kcIds in all later submissions.
            entry.term.takeIf { it.isNotBlank() }?.let { currentTerm = it }
            // A hit that CourseSeatRules judges to have no seats resolves with the sentinel
            // dealType and stops the search. Later pools are not checked.
            if (CourseSeatRules.hasNoPoolSeats(entry.kyl)) {
                Log.w(
                    "QiangKe-JWC",
                    "池命中但无余量: $key → $poolName(dealType=$dealType) 余量=${entry.kyl}，不提交"
                )
                onResolved(
                    PoolProbe(
                        dealType = "__NO_SEATS__",
                        poolName = poolName,
                        kyl = entry.kyl,
                        poolUsable = true
                    )
                )
                return
            }
            Log.d("QiangKe-JWC", "池命中: $key → $poolName(dealType=$dealType) 余量=${entry.kyl} 学期=${entry.term}")
            onResolved(
                PoolProbe(
                    dealType = dealType,
                    poolName = poolName,
                    kyl = entry.kyl,
                    poolUsable = true
                )
            )
            return
        }

        // No match in this pool, so the search continues with the next one, carrying forward
        // whether any pool so far was usable.
        tryPool(key, xq, jc, onResolved, service, kch, kxh, idx + 1, usable)
    }

    /**
     * Returns the first entry whose code matches ignoring case and whose sequence matches as text
     * or as an integer. Any later duplicates are ignored.
     */
    private fun findPoolEntry(payload: PoolPayload, kch: String, kxh: String): PoolEntry? {
        for (entry in payload.entries) {
            if (codeEquals(entry.kch, kch) && seqEquals(entry.kxh, kxh)) return entry
        }
        return null
    }

    /** 解析选课池响应，兼容 rwRxkZlList 与 yxkclist 两种结构。 */
    private fun parsePoolPayload(body: String): PoolPayload {
        return try {
            val root = JSONObject(body)
            val entries = ArrayList<PoolEntry>()
            var recognized = false

            // Entries in this structure take their seat count from bkskyl and their term from
            // zxjxjhh.
            root.optJSONArray("rwRxkZlList")?.let { list ->
                recognized = true
                for (i in 0 until list.length()) {
                    val one = list.optJSONObject(i) ?: continue
                    entries.add(
                        PoolEntry(
                            kch = one.optString("kch"),
                            kxh = one.optString("kxh"),
                            kyl = if (one.has("bkskyl") && !one.isNull("bkskyl")) one.optInt("bkskyl") else null,
                            term = one.optString("zxjxjhh")
                        )
                    )
                }
            }

            // yxkclist holds a JSON array encoded inside a string, so it is parsed a second time.
            // A non-blank value marks the payload as recognized even when that second parse fails.
            val yxStr = root.optString("yxkclist", "")
            if (yxStr.isNotBlank()) {
                recognized = true
                val arr = try {
                    JSONArray(yxStr)
                } catch (e: Exception) {
                    // 结构非预期 → 忽略 yxkclist，仍认已识别池
                    Log.w("QiangKe-JWC", "yxkclist 解析失败（已忽略该结构）: ${e.message}，前80=${yxStr.take(80)}")
                    null
                }
                if (arr != null) for (i in 0 until arr.length()) {
                        val one = arr.optJSONObject(i) ?: continue
                        // The code, sequence and term fields of this structure sit inside a nested
                        // id object. Items without that object are skipped.
                        val id = one.optJSONObject("id") ?: continue
                        entries.add(
                            PoolEntry(
                                kch = id.optString("coureNumber"),
                                kxh = id.optString("coureSequenceNumber"),
                                kyl = if (one.has("kyl") && !one.isNull("kyl")) one.optInt("kyl") else null,
                                term = id.optString("executiveEducationPlanNumber")
                            )
                        )
                    }
            }

            PoolPayload(recognized, entries)
        } catch (e: Exception) {
            Log.w("QiangKe-JWC", "池响应解析异常: ${e.message}")
            PoolPayload(recognized = false, entries = emptyList())
        }
    }

    /**
     * Compares after trimming and ignores case, so " ab1 " equals "AB1".
     */
    private fun codeEquals(a: String, b: String): Boolean = a.trim().equals(b.trim(), ignoreCase = true)

    /**
     * When the text differs, both values are compared as integers. "01" and "1" therefore match,
     * while "1a" and "1" do not because "1a" is not a number.
     */
    private fun seqEquals(a: String, b: String): Boolean {
        val trimmedA = a.trim()
        val trimmedB = b.trim()
        if (trimmedA == trimmedB) return true
        val numA = trimmedA.toIntOrNull() ?: return false
        val numB = trimmedB.toIntOrNull() ?: return false
        return numA == numB
    }

    internal fun handleSelectResponse(
        body: String,
        course: Course,
        formParams: Map<String, String>,
        allowRefresh: Boolean,
        callback: SelectCallback
    ) {
        // A body that cannot be parsed as JSON yields null and falls through to
        // SelectionResponseParser.
        val json = runCatching { JSONObject(body) }.getOrNull()

        if (json != null && json.has("result")) {
            val result = json.optString("result", "")
            val token = json.optString("token", "").takeIf { it.isNotBlank() }
            // The token is stored before any branch runs, so even a failed reply updates the
            // context for the next submission.
            if (token != null) selectToken = token

            when {
                // An "ok" result moves on to the queue step, which resends the same form
                // parameters.
                result == "ok" -> {
                    submitWaitingForStep(course, formParams, callback)
                }
                // A result containing "/" is handled as an expired login. It gets one context
                // refresh and retry only while allowRefresh is still true.
                result.contains("/") -> {
                    if (allowRefresh) {
                        refreshContextAndRetrySelect(course, callback)
                    } else {
                        callback.onFailed(course.id, "登录已过期")
                    }
                }
                else -> {
                    val tokenKeywords = listOf("token", "令牌", "非法", "重复提交", "重新登录")
                    // Token-related keywords trigger one refresh and retry. On the retry
                    // allowRefresh is false, so the same reply then ends in onFailed with the
                    // server text.
                    if (allowRefresh && tokenKeywords.any { result.contains(it, ignoreCase = true) }) {
                        Log.w("QiangKe-JWC", "token 失效（$result），刷新上下文重试")
                        refreshContextAndRetrySelect(course, callback)
                        return
                    }
                    callback.onFailed(course.id, result.ifBlank { "教务返回为空" })
                }
            }
        } else {
            // Non-JSON bodies are classified by SelectionResponseParser. Both success and
            // already-selected go on to the timetable check instead of being trusted directly.
            val result = SelectionResponseParser.parse(body)
            if (result.status == SelectionResponseParser.Status.SUCCESS ||
                result.status == SelectionResponseParser.Status.ALREADY_SELECTED
            ) {
                verifySelectResult(course, attempt = 1, callback = callback)
            } else {
                callback.onFailed(course.id, result.message)
            }
        }
    }

    /**
     * The service is chosen again from the current VPN2 flag, so the queue request can use a
     * different service from the submission if the mode changed in between.
     */
    private fun submitWaitingForStep(course: Course, formParams: Map<String, String>, callback: SelectCallback) {
        val vpn2Active = NetworkManager.isVPN2Active
        val service = if (vpn2Active) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
        val tag = if (vpn2Active) "VPN2选课队列" else "内网选课队列"
        // The queue request reuses the exact form sent with the submission.
        doCall(service.submitWaitingFor(formParams), tag).execute(WaitingForStepCallback(course, callback))
    }

    /**
     * 选课提交后回查课表，确认是否已选上。
     *
     * @param attempt 第几次查（1/2）
     */
    internal fun verifySelectResult(
        course: Course,
        attempt: Int,
        callback: SelectCallback
    ) {
        val courseCode = course.courseCode.trim()
        val kxh = kxhOf(course)
        // Built as "code@seq" and passed to SelectResultVerifier to look the course up in the
        // re-read timetable.
        val courseKey = "$courseCode@$kxh"

        // 第一次短延迟，第二次长延迟
        val delayMs = if (attempt == 1) 1500L else 3500L
        // The check is posted to the main looper and runs after the delay: 1500 ms on the first
        // attempt and 3500 ms on later attempts.
        Handler(Looper.getMainLooper()).postDelayed({
            fetchMyTimetable(
                SelectResultVerifier(course, attempt, callback, courseKey),
                VerifyUnavailableHandler(course, attempt, callback)
            )
        }, delayMs)
    }

    /** 回查不可用：第一次延迟后再查，第二次仍不可用则按未确认失败处理 */
    internal fun verifyUnavailable(course: Course, attempt: Int, reason: String, callback: SelectCallback) {
        // The timetable is re-read at most twice. The first unavailable result schedules attempt
        // 2, and the second ends in onFailed instead of assuming success.
        if (attempt < 2) {
            Log.d("QiangKe-JWC", "回查第 $attempt 次不可用（$reason），延迟后再查")
            verifySelectResult(course, attempt + 1, callback)
        } else {
            Log.w("QiangKe-JWC", "回查不可用，未确认: $reason")
            callback.onFailed(
                course.id,
                "已提交选课队列，但回查失败（$reason），未确认前不按成功处理"
            )
        }
    }

    private fun refreshContextAndRetrySelect(course: Course, callback: SelectCallback) {
        // Both context fields are cleared so ensureSelectContext must reload the selection page.
        // The retry runs with allowRefresh false, which limits each submission to one refresh.
        selectToken = null
        selectFajhh = null
        submitCourseInternal(course, allowRefresh = false, callback = callback)
    }


    // ═══════════════════════════════════════════
    //  选课 / 退课
    // ═══════════════════════════════════════════

    /**
     * 把 KCMS 字段（课程名 + 课程号@课序号）编码为字符码点，每个码点后跟一个逗号。
     * @param name 课程名
     */
    private fun encodeKcms(name: String, kch: String, kxh: String): String {
        // 课程名中的 "#@urp001@#" 还原为单引号
        val n = name.replace("#@urp001@#", "'")
        // The text has the shape "name(kch@kxh)". For example, name "AB", kch "C" and kxh "1" give
        // "AB(C@1)", which encodes as "65,66,40,67,64,49,41," with a trailing comma. Non-ASCII
        // characters become their UTF-16 code values.
        val text = "$n($kch@$kxh)"
        // 每个字符码点后追加逗号
        return buildString {
            text.forEach {
                append(it.code)
                append(',')
            }
        }
    }

    /** 把选课失败原因归一化为可读提示 */
    internal fun normalizeSelectFailure(reason: String): String {
        // The checks run top to bottom. "HTTP 503" reads as busy, "connection timed out" matches
        // the timeout rule before the connection rule, and a blank reason gets the empty-reply
        // message.
        val lower = reason.lowercase()
        return when {
            reason.contains("""http\s+(5\d{2})""".toRegex(RegexOption.IGNORE_CASE))
                -> "教务系统繁忙（$reason）"
            lower.contains("timeout") || lower.contains("timed out")
                -> "网络超时，教务系统可能繁忙"
            lower.contains("failed to connect") || lower.contains("connection")
                -> "教务系统连接失败，请检查校园网/VPN"
            lower.contains("unable to resolve")
                -> "网络解析失败，请检查网络"
            reason.isBlank() -> "教务系统返回为空"
            else -> reason
        }
    }

    /**
     * 提交选课。
     */
    fun submitCourse(course: Course, callback: SelectCallback) {
        // Unlike selectCourse, this skips the code and sequence checks and submits directly, with
        // one refresh allowed.
        submitCourseInternal(course, allowRefresh = true, callback = callback)
    }

    // ═══════════════════════════════════════════
    //  退课
    // ═══════════════════════════════════════════

    /**
     * 提交退课：先确保选课上下文，再按当前网络选择服务提交。
     */
    fun quitCourse(courseId: String, courseCode: String, courseSeq: String, callback: SelectCallback) {
        // The VPN2 flag is read once here and reused inside onReady, even if the context load
        // finishes after the mode changed.
        val useVpn2 = NetworkManager.isVPN2Active
        Log.d("QiangKe-JWC", "提交退课: $courseCode seq=$courseSeq (VPN2=$useVpn2)")
        // Only fajhh from the context is used. The token parameter is ignored, and the extra
        // arguments are fixed values.
        ensureSelectContext(
            onReady = { _, fajhh ->
                val svc = if (useVpn2) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
                svc.quitCourse(courseCode, courseSeq, fajhh, "0", "jxbids")
                    .enqueue(object : Callback<String> {
                        override fun onResponse(call: Call<String>, response: Response<String>) {
                            // A missing body, which includes unsuccessful HTTP responses whose
                            // body is null in Retrofit, is reported as an empty reply.
                            val body = response.body() ?: run {
                                callback.onFailed(courseId, "退课返回为空")
                                return
                            }
                            Log.d("QiangKe-JWC", "退课返回: ${body.take(200)}")
                            // Takes the first "msg" string value in the raw body. Only a message
                            // containing 成功 counts as success; anything else, or no message at
                            // all, is reported as a failure that includes part of the body.
                            val m = Regex(""""msg"\s*:\s*"([^"]+)"""").find(body)
                            val msg = m?.groupValues?.get(1) ?: ""
                            if (msg.contains("成功")) callback.onSuccess(courseId, "退课成功")
                            else callback.onFailed(courseId, msg.ifBlank { "退课未确认（${body.take(100)}）" })
                        }
                        override fun onFailure(call: Call<String>, t: Throwable) {
                            callback.onFailed(courseId, t.message ?: "网络错误")
                        }
                    })
            },
            onError = { msg -> callback.onFailed(courseId, msg) }
        )
    }

    /**
     * 仅在缺少选课上下文（selectToken/fajhh）时才从选课主页加载。
     */
    private fun ensureSelectContext(onReady: (String, String) -> Unit, onError: (String) -> Unit) {
        // The volatile fields are copied once so the check and the onReady call see the same pair,
        // even if another thread changes them in between.
        val existingToken = selectToken
        val existingFajhh = selectFajhh
        if (!existingToken.isNullOrBlank() && !existingFajhh.isNullOrBlank()) {
            onReady(existingToken, existingFajhh)
            return
        }

        val useVpn2 = NetworkManager.isVPN2Active
        val svc = if (useVpn2) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
        // On a cache miss the selection page is loaded, and SelectContextCallback receives both
        // handlers to report either the context or an error.
        doCall(svc.getCourseSelectPage(), "选课主页").execute(SelectContextCallback(onError, onReady))
    }

    // ═══════════════════════════════════════════
    //  课程列表解析
    // ═══════════════════════════════════════════

    /**
     * 详情类别归一化：详情类别为空时用兜底类别；
     * 详情类别不在已知类别中时，优先用归一化后的兜底类别。
     */
    private fun normalizeDetailCategory(detailCategory: String, fallbackCategory: String): String {
        // Example: a blank detail category keeps the fallback unchanged. An unknown detail
        // category uses the normalized fallback when it is non-blank, and a known category always
        // wins.
        val raw = CourseCategoryNormalizer.normalize(detailCategory)
        if (raw.isBlank()) return fallbackCategory
        val fallback = CourseCategoryNormalizer.normalize(fallbackCategory)
        // 未知类别时优先用兜底类别
        if (raw !in CourseCategoryNormalizer.KNOWN) {
            return fallback.ifBlank { raw }
        }
        return raw
    }

    /**
     * 解析课程列表 JSON（records 数组）。
     *
     * @param json API 返回 JSON
     */
    internal fun parseJsonCourseList(json: String): List<Course> {
        // Courses parsed before an exception are still returned, because the list lives outside
        // the try block.
        val list = ArrayList<Course>()
        try {
            val root = JSONObject(json)
            val records = root.optJSONArray("records") ?: return list
            for (i in 0 until records.length()) {
                val o = records.getJSONObject(i)
                val kch = o.optString("KCH", "")
                val kcm = o.optString("KCM", "")
                val teacher = o.optString("JSM", "").replace("*", "")
                // A credit value that is missing or not a number becomes 1.
                val credit = o.optString("XF", "1").toFloatOrNull() ?: 1f
                o.optString("KKXSM", "")
                o.optString("KSLXMC", "")
                val kclbmc = o.optString("KCLBMC", "")
                val kxh = o.optString("KXH", "")
                val schedule = extractSchedule(o)
                val location = extractLocation(o)
                val capacity = extractCapacity(o)
                // 已选人数缺失时按剩余容量反推
                val enrolled = extractEnrolled(o).takeIf { it > 0 } ?: enrolledFromRemaining(o, capacity)

                // 首条记录打印字段，便于排查字段名
                if (i == 0) {
                    val keys = ArrayList<String>()
                    val keyIter = o.keys()
                    while (keyIter.hasNext()) {
                        keys.add(keyIter.next())
                    }
                    Log.d("QiangKe-JWC", "课程JSON字段(${keys.size}): ${keys.joinToString(", ")}")
                    Log.d("QiangKe-JWC", "第一条课程JSON: ${o.toString().take(800)}")
                    Log.d("QiangKe-JWC", "容量解析: capacity=$capacity, enrolled=$enrolled")
                }

                // Rows without both a name and a code are dropped. Ids take the form
                // "jwc_<KCH>_<KXH>", and kxhOf and keyOf later split them.
                if (kcm.isNotEmpty() && kch.isNotEmpty()) {
                    val id = "jwc_${kch}_$kxh"
                    // The server category is preferred. Only when it is empty is a category
                    // guessed from the name and code, and either result goes through the
                    // normalizer.
                    val category = CourseCategoryNormalizer.normalize(kclbmc.ifEmpty { guessCategory(kcm, kch) })
                    list.add(
                        Course(
                            id, kcm, teacher, credit, category, Priority.NORMAL, "龙湖校区", kch,
                            capacity, enrolled, 0f, 0, schedule, location, "", false
                        )
                    )
                }
            }
            val totalCount = root.optJSONObject("pageContext")?.optInt("totalCount", 0)
            Log.d("QiangKe-JWC", "JSON 解析到 ${list.size} 门课程 (totalCount=$totalCount)")
        } catch (e: Exception) {
            Log.e("QiangKe-JWC", "JSON 解析异常: ${e.message}")
        }
        return list
    }

    /** 上课时间：优先 SKSJ，其次 周次/星期/节次 拼接，再其次备用字段 */
    private fun extractSchedule(obj: JSONObject): String {
        // When SKSJ is blank, the week, weekday and period fields present are joined with spaces.
        // For example, SKZC "1-16周", SKXQ "3" and SKJC "1-2" give "1-16周 3 1-2". The alternate
        // keys are tried only when all three are blank.
        val sksj = obj.optString("SKSJ", "")
        if (sksj.isNotBlank()) return sksj
        val weeks = obj.optString("SKZC", "").takeIf { it.isNotBlank() }
        val weekday = obj.optString("SKXQ", "").takeIf { it.isNotBlank() }
        val periods = obj.optString("SKJC", "").takeIf { it.isNotBlank() }
        if (weeks == null && weekday == null && periods == null) {
            for (key in listOf("timeInfo", "skTime", "sksjdd", "SKSJDD", "RKSJ")) {
                val value = obj.optString(key, "").takeIf { it.isNotBlank() } ?: continue
                return value
            }
            return ""
        }
        return listOfNotNull(weeks, weekday, periods).joinToString(" ")
    }

    /** 上课地点：优先 JASMC，其次备用字段，最后用 KKXSM */
    private fun extractLocation(obj: JSONObject): String {
        // JASMC comes first, then the alternate keys in order, and KKXSM is the final fallback,
        // which may be empty.
        val jasmc = obj.optString("JASMC", "")
        if (jasmc.isNotBlank()) return jasmc
        for (key in listOf("JXBMC", "JSMC", "classroom", "classRoom", "JASDD")) {
            val value = obj.optString(key, "").takeIf { it.isNotBlank() } ?: continue
            return value
        }
        return obj.optString("KKXSM", "")
    }

    /** 按小写字段名匹配，取第一个可解析出的整数（非纯数字时取其中第一段数字） */
    private fun optIntIgnoreCase(obj: JSONObject, keys: Set<String>): Int? {
        // Keys are visited in the JSON object's iteration order, and the first one that parses
        // wins. A value "30人" yields 30 through the digit regex, and "30/45" also yields 30.
        val keyIter = obj.keys()
        while (keyIter.hasNext()) {
            val key = keyIter.next()
            if (key.lowercase(Locale.ROOT) !in keys) continue
            val raw = obj.optString(key, "").trim()
            if (raw.isEmpty()) continue
            val value = raw.toIntOrNull() ?: Regex("\\d+").find(raw)?.value?.toIntOrNull()
            if (value != null) return value
        }
        return null
    }

    private fun extractCapacity(obj: JSONObject): Int {
        return optIntIgnoreCase(obj, capacityKeys) ?: 0
    }

    private fun extractEnrolled(obj: JSONObject): Int {
        return optIntIgnoreCase(obj, enrolledKeys) ?: 0
    }

    /** 由容量与剩余名额推算已选人数 */
    private fun enrolledFromRemaining(obj: JSONObject, capacity: Int): Int {
        // Nothing is derived without a positive capacity and a remaining-seat field. The
        // arithmetic itself is delegated to CourseSeatRules.
        if (capacity <= 0) return 0
        val remaining = optIntIgnoreCase(obj, setOf("bkskyl", "kyl")) ?: return 0
        return CourseSeatRules.enrolledFromRemaining(capacity, remaining)
    }

    // ═══════════════════════════════════════════
    //  学生信息
    // ═══════════════════════════════════════════

    fun loadStudentInfo(studentId: String, callback: StudentInfoCallback) {
        // StudentInfoFallback receives the plan completion page and drives the rest of the student
        // info chain with the same service.
        val svc = if (NetworkManager.isVPN2Active) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
        doCall(svc.getPlanCompletionPage(), "方案页").execute(StudentInfoFallback(studentId, callback, svc))
    }

    /**
     * 总学分要求：先查缓存，再请求教学计划页解析；取不到时回调 0。
     */
    internal fun fetchRequiredCredits(
        svc: JwcWebService,
        studentId: String,
        onDone: (Double) -> Unit
    ) {
        // The cache is returned only for the same student and a positive value. Otherwise the plan
        // page is fetched and RequiredCreditsCallback reports the result.
        cachedRequired?.takeIf { it.first == studentId && it.second > 0 }?.let {
            Log.d("QiangKe-JWC", "官方要求总学分(缓存)=${it.second}")
            onDone(it.second)
            return
        }

        // 先取教学计划页，再按页面中的 callback/fajhh 请求教学计划汇总
        doCall(
            svc.getDynamicPage("student/integratedQuery/instructionPlanQuery/detail/index"),
            "教学计划页"
        ).execute(RequiredCreditsCallback(onDone, svc, studentId))
    }

    /**
     * 学业信息接口（POST）：GPA、均分、排名与当前学期。
     */
    internal fun enrichAcademicInfo(svc: JwcWebService, info: StudentInfo, onDone: (StudentInfo) -> Unit) {
        // This is posted with an empty body. Any failure keeps info unchanged and leaves hasAcademicInfo
        // as it was.
        doCall(svc.postAcademicInfo(""), "学业信息").execute(AcademicInfoCallback(onDone, info))
    }

    internal fun mergeAcademicInfo(info: StudentInfo, body: String): StudentInfo {
        return try {
            val trimmed = body.trim()
            // Only a JSON array is accepted and only its first element is read. Missing fields
            // keep their current values, and hasAcademicInfo is set only after a successful parse.
            if (trimmed.isEmpty() || !trimmed.startsWith("[")) {
                Log.w("QiangKe-JWC", "学业信息非 JSON 数组: ${trimmed.take(120)}")
                return info
            }
            val arr = JSONArray(trimmed)
            if (arr.length() == 0) return info
            // If the first array element is not an object, getJSONObject throws and the catch
            // block returns info unchanged.
            val o = arr.getJSONObject(0)
            val updated = info.copy(
                gpa = o.optDouble("gpa", info.gpa),
                averageScore = o.optDouble("sspjf_jd", info.averageScore),
                rank = o.optInt("sspjf_pm", info.rank),
                rankTotal = o.optInt("sspjf_rs", info.rankTotal),
                completedCourses = o.optInt("courseNum", info.completedCourses),
                failedCourses = o.optInt("coursePas", info.failedCourses),
                pendingCourses = o.optInt("courseNum_bxqyxd", info.pendingCourses),
                currentTerm = o.optString("zxjxjhh", info.currentTerm),
                hasAcademicInfo = true
            )
            Log.d("QiangKe-JWC", "学业信息: GPA=${updated.gpa} 均分=${updated.averageScore} 排名=${updated.rank}/${updated.rankTotal}")
            updated
        } catch (e: Exception) {
            Log.w("QiangKe-JWC", "学业信息解析失败: ${e.message}")
            info
        }
    }


    /**
     * 从学籍页补充学院字段。
     * 优先请求主页面侧边栏中学籍信息菜单的链接；
     * 找不到则直接请求 "student/rollManage/rollInfo/index"。
     */
    internal fun enrichCollegeFromInfoPage(
        svc: JwcWebService,
        planHtml: String,
        info: StudentInfo,
        callback: StudentInfoCallback,
    ) {
        // 从主页面侧边栏提取学籍信息链接
        val rollInfoHref = run {
            (try {
                // Takes the first anchor whose text mentions 学籍信息 and whose href is non-empty and
                // contains neither '#' nor "javascript". Parse errors give an empty href, which
                // leads to the standard path.
                Jsoup.parse(planHtml).select("a").firstNotNullOfOrNull { el ->
                    val txt = el.text().trim()
                    if (txt.contains("学籍信息") || txt == "学生学籍信息") {
                        el.attr("href").trim().takeIf { href ->
                            href.isNotEmpty() && !href.contains("#") && !href.contains("javascript")
                        }
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                null
            }).orEmpty()
        }
        val hint = "菜单中的学籍链接: $rollInfoHref"
        Log.d("QiangKe-JWC", hint)

        // 请求指定路径的页面，成功时交给 onHtml 处理，失败时按原信息回调
        // Any failure still delivers the original info. Enrichment never turns into an
        // error, so the caller receives exactly one onInfoLoaded.
        val loadPage: (String, String, (String) -> Unit) -> Unit = PageLoader(svc, callback, info)

        // 解析学籍页，原信息学院为空时用页面中的学院补充
        val parseAndMerge: (String) -> Unit = CollegePageMerger(info, callback)

        // 有菜单链接则请求该链接，否则请求标准路径
        if (rollInfoHref.isNotEmpty()) {
            // Cuts everything up to "8080/" or ".edu.cn/" and drops a leading slash.
            // substringAfter keeps the whole string when the marker is missing, so "/student/x"
            // also becomes "student/x".
            val path = rollInfoHref.substringAfter("8080/").substringAfter(".edu.cn/").removePrefix("/")
            loadPage(path, "学籍页(菜单)", parseAndMerge)
        } else {
            loadPage("student/rollManage/rollInfo/index", "学籍页", parseAndMerge)
        }
    }

    /**
     * 降级链路：选课中心页 → 学籍页 → 课表页，逐级尝试提取学院字段。
     */
    internal fun fallbackToSelect(
        svc: JwcWebService,
        studentId: String,
        credits: CreditInfo,
        callback: StudentInfoCallback,
    ) {
        // Chain order is course-selection page, then roll page, then curriculum page.
        doCall(svc.getCourseSelectPage(), "选课页").execute(FallbackToSelectCallback(studentId, credits, callback, svc))
    }

    internal fun fallbackToCurriculum(
        svc: JwcWebService,
        studentId: String,
        credits: CreditInfo,
        callback: StudentInfoCallback,
    ) {
        // This stage requests the student info page, and CurriculumFallbackCallback decides
        // whether to go on to the curriculum page.
        doCall(svc.getStudentInfoPage(), "学籍页").execute(CurriculumFallbackCallback(studentId, credits, callback, svc))
    }

    internal fun fallbackToCurriculumPage(
        svc: JwcWebService,
        studentId: String,
        credits: CreditInfo,
        callback: StudentInfoCallback,
    ) {
        // This is the last stage of the chain. CurriculumPageCallback receives no service, so it
        // cannot issue further requests through it.
        doCall(svc.getCourseCurriculumPage(), "课表页").execute(CurriculumPageCallback(studentId, credits, callback))
    }

    /**
     * 解析学生信息页面 HTML，委托给 [InfoPageParser] 处理。
     *
     * @param html 页面原始 HTML。
     * @param studentId 当前学号。
     */
    internal fun parseStudentInfo(html: String, studentId: String): StudentInfo {
        val info = InfoPageParser.parseStudentInfo(html, studentId)
        Log.d("QiangKe-JWC", "解析姓名=${info.name} 专业=${info.major} 年级=${info.grade} 学院=${info.college}")
        return info
    }

    /** 提取通用"标签→值"关联文本（复用 InfoPageParser 的实现）。 */
    private fun extractByLabelOrRow(doc: Document, label: String): String {
        return InfoPageParser.parseLabeledValue(doc, label)
    }

    /** 将学分信息合并到 StudentInfo；无学分数据时原样返回。 */
    internal fun StudentInfo.withCredits(c: CreditInfo): StudentInfo {
        // Without credit data the info is returned unchanged and hasCredits keeps its previous
        // value. With data, every credit and plan field is replaced together.
        if (!c.hasData) return this
        return copy(
            completedCredits = c.completed,
            targetCredits = c.target,
            minCredits = c.minCredits,
            requiredCredits = c.requiredCredits,
            categoryCredits = c.categoryCredits,
            hasCredits = true,
            planName = c.planName,
            totalCourses = c.totalCourses,
            passedCourses = c.passedCourses,
            groupCompleted = c.groupCompleted,
            groupTotal = c.groupTotal,
            planCourses = c.planCourses,
        )
    }

    /**
     * 解析培养方案完成情况页面：
     * 1. 总学分：从 body text 中提取 "{数字}{空格}总学分"
     * 2. 毕业最低学分：累计名称含 "最低修读学分" 的顶层课组节点的最低学分
     * 3. 课程清单：优先从课程树提取，为空时从页面表格提取
     */
    internal fun parseCreditProgress(html: String): CreditInfo {
        return try {
            val doc = Jsoup.parse(html)
            val bodyText = doc.body()?.text() ?: ""

            Log.d("QiangKe-JWC", "===== 学分完成情况 原始文本(前3000) =====")
            Log.d("QiangKe-JWC", bodyText.take(3000))

            // 总学分
            val total = Regex("""([\d.]+)\s*总学分""").find(bodyText)?.let {
                val v = it.groupValues[1].toDoubleOrNull() ?: 0.0
                Log.d("QiangKe-JWC", "解析总学分=$v")
                v
            } ?: 0.0

            // 匹配 JSON 树节点，分组依次为 id、name、pId
            val nodePattern = Regex(
                """\{"flagId":"[^"]*","flagType":"[^"]*","icon":"","iconOpen":"","id":"(\d+)","level":"","name":"(.*?)","opened":"[^"]*","pId":"(-?\d+)"""",
            )

            class Node(val id: Int, val pId: Int, val name: String, val hasCreditText: Boolean)

            // 从 JSON 树提取名称含"最低修读学分"的课组节点，
            // 只累计父节点不在这些节点中的顶层课组，避免与子课组重复计入。
            val labelRegex = Regex("""^([^（(]*)""")
            val nodes = nodePattern.findAll(html)
                .filter { it.groupValues[2].contains("最低修读学分") }
                .map {
                    Node(
                        id = it.groupValues[1].toInt(),
                        pId = it.groupValues[3].toInt(),
                        name = it.groupValues[2],
                        hasCreditText = it.groupValues[2].contains("最低修读学分"),
                    )
                }.toList()
            val nodeIds = nodes.map { it.id }.toSet()
            // Only nodes whose parent is not another matched node are summed. If node 10 has pId
            // -1 and node 11 has pId 10, and both carry the label, only node 10 counts.
            val topNodes = nodes.filter { it.pId !in nodeIds }
            val minCredits = topNodes.sumOf { node ->
                val m = Regex("""最低修读学分[:：]\s*([\d.]+)""").find(node.name) ?: return@sumOf 0.0
                val v = m.groupValues[1].toDoubleOrNull() ?: return@sumOf 0.0
                val label = labelRegex.find(node.name)?.groupValues?.get(1)?.trim() ?: "?"
                Log.d("QiangKe-JWC", "课组[$label] 最低学分=$v")
                v
            }
            Log.d("QiangKe-JWC", "毕业最低学分(顶层课组合计)=$minCredits")

            // 课程总数
            val totalCourses = Regex("""(\d+)\s*总门数""").find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0

            // 已通过课程数
            val passedCourses = Regex("""及格(\d+)门""").find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0

            // 完成修读课组个数
            val groupCompleted = Regex("""(\d+)\s*完成修读课组个数""").find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val groupIncomplete = Regex("""(\d+)\s*未完成修读课组个数""").find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // The total is completed plus incomplete groups. A count missing from the page adds 0.
            val groupTotal = groupCompleted + groupIncomplete

            // 方案名称
            val planName = Regex("""(\d{4}级.+?本科培养方案)""").find(bodyText)?.groupValues?.get(1)?.trim() ?: ""

            // 已修读学分：解析指导性教学计划表格的"已修读学分"列
            val completed = doc.select("table").firstOrNull { tbl ->
                tbl.select("tr").firstOrNull()?.text()?.contains("已修读学分") == true
            }?.let { tbl ->
                val headers = tbl.select("tr").firstOrNull()?.select("th, td")
                    ?.map { it.text().trim() } ?: emptyList()
                val creditIdx = headers.indexOfFirst { it.contains("已修读学分") }
                Log.d("QiangKe-JWC", "指导计划表头=$headers  已修读学分列=$creditIdx")
                if (creditIdx < 0) return@let 0.0
                var sum = 0.0
                tbl.select("tr").drop(1).forEach { row ->
                    val cells = row.select("td")
                    if (cells.size > creditIdx) {
                        cells[creditIdx].text().replace(",", "").toDoubleOrNull()?.let {
                            sum += it
                            Log.d("QiangKe-JWC", "  学期已修读学分=$it")
                        }
                    }
                }
                sum
            } ?: 0.0
            Log.d("QiangKe-JWC", "解析已修读学分合计=$completed")

            // 课程清单：优先课程树，为空时解析页面表格
            val treeGroups = PlanCompletionTreeParser.parse(html)
            // Courses come from the plan tree when it produces any groups. Otherwise they are
            // scraped from the page tables.
            val planCourses2 = if (treeGroups.isNotEmpty()) treeGroups else parsePlanCourses(doc)

            // 各课组学分：已修学分取 parseGroupCredits 的结果，为 0 时按课程清单中已通过课程累计；
            // 最低学分取 parseGroupCredits 的结果
            val headerCredits = PlanCompletionTreeParser.parseGroupCredits(html)

            // Uses the passed credits from the header when positive, otherwise the credits of
            // passed plan courses in the same category. Categories with neither a minimum nor
            // completed credits are dropped.
            val categoryCredits = headerCredits.map { hc ->
                val done = if (hc.passed > 0) hc.passed
                           else planCourses2.filter { it.category == hc.category && it.passed }
                                .sumOf { it.credits.toDouble() }
                CategoryCredit(hc.category, done, hc.min)
            }.filter { it.total > 0 || it.done > 0 }

            CreditInfo(
                completed = completed,
                target = total,
                minCredits = minCredits,
                planName = planName,
                totalCourses = totalCourses,
                passedCourses = passedCourses,
                groupCompleted = groupCompleted,
                groupTotal = groupTotal,
                planCourses = planCourses2,
                categoryCredits = categoryCredits,
                hasData = total > 0 || planCourses2.isNotEmpty(),
            )
        } catch (e: Exception) {
            Log.e("QiangKe-JWC", "解析学分完成情况异常: ${e.message}")
            CreditInfo()
        }
    }

    // ========== 培养方案课程明细解析 ==========

    private fun parsePlanCourses(doc: Document): List<PlanCourse> {
        return try {
            // 以课程代码（无代码时用课程名）为键去重，保持表格顺序
            val map = LinkedHashMap<String, PlanCourse>()
            // Every table whose header row has a course-name column is scanned. Columns that are
            // missing keep index -1 and produce empty or zero values.
            for (table in doc.select("table")) {
                val headerRow = table.select("tr").firstOrNull()
                val headers = headerRow?.select("th, td")
                if (headers == null || headers.isEmpty()) continue
                val headerTexts = headers.map { it.text().trim() }

                // 按表头文字定位各列，找不到的列下标为 -1
                val nameIdx = headerTexts.indexOfFirst { it.contains("课程名称") || it == "课程名" }
                if (nameIdx < 0) continue
                val codeIdx = headerTexts.indexOfFirst { it.contains("课程代码") || it.contains("课程编号") }
                val creditIdx = headerTexts.indexOfFirst { it == "学分" || it.contains("学分数") }
                val categoryIdx = headerTexts.indexOfFirst {
                    it.contains("课程性质") || it.contains("课程类别") ||
                        it.contains("课组") || it.contains("修读性质")
                }
                val statusIdx = headerTexts.indexOfFirst {
                    it.contains("修读状态") || it.contains("是否通过") || it.contains("考核性质")
                }
                val scoreIdx = headerTexts.indexOfFirst { it.contains("成绩") }

                for (row in table.select("tr").drop(1)) {
                    val cells = row.select("td")
                    if (cells.size <= nameIdx) continue
                    val name = cells[nameIdx].text().trim()
                    if (name.isEmpty() || name.contains("课程名称")) continue

                    val code = codeIdx.takeIf { it >= 0 && it < cells.size }
                        ?.let { cells[it].text().trim() } ?: ""
                    val credit = creditIdx.takeIf { it >= 0 && it < cells.size }
                        ?.let { cells[it].text().toFloatOrNull() } ?: 0.0f
                    val category = CourseCategoryNormalizer.normalize(
                        categoryIdx.takeIf { it >= 0 && it < cells.size }
                            ?.let { cells[it].text().trim() } ?: ""
                    )
                    val score = scoreIdx.takeIf { it >= 0 && it < cells.size }
                        ?.let { cells[it].text().trim() } ?: ""
                    val status = statusIdx.takeIf { it >= 0 && it < cells.size }
                        ?.let { cells[it].text().trim() } ?: ""

                    // 优先看修读状态列，没有时再看成绩列
                    val passed = if (status.isNotEmpty()) {
                        status.contains("通过") || status.contains("及格") || status.contains("已修") ||
                            status.contains("合格") || status.contains("优秀") || status.contains("良好") ||
                            status.contains("中等")
                    } else if (score.isNotEmpty()) {
                        val value = score.toFloatOrNull()
                        (value != null && value >= 60.0f) || score.contains("及格") ||
                            score.contains("通过") || score.contains("合格") || score.contains("优") ||
                            score.contains("良") || score.contains("中")
                    } else {
                        false
                    }

                    val key = code.ifEmpty { name }
                    val existing = map[key]
                    // A course only counts as failed when it did not pass and either its status
                    // says 不及格 or its score is a number below 60.
                    val failed = if (!passed) {
                        if (status.contains("不及格")) {
                            true
                        } else {
                            val value = score.toFloatOrNull()
                            value != null && value < 60.0f
                        }
                    } else {
                        false
                    }

                    // 已有记录时只在未通过时补记挂科；新通过的记录覆盖未通过的记录
                    if (existing != null && (!passed || existing.passed)) {
                        if (failed && !existing.failed) {
                            map[key] = existing.copy(failed = true)
                        }
                    } else {
                        map[key] = PlanCourse(name, code, credit, category, passed, failed, score)
                    }
                }
            }
            if (map.isNotEmpty()) {
                Log.d(TAG, "培养方案课程明细解析到 ${map.size} 条（已修 ${map.values.count { it.passed }}）")
            }
            map.values.toList()
        } catch (e: Exception) {
            Log.e(TAG, "解析培养方案课程明细异常: ${e.message}")
            emptyList()
        }
    }

    // ========== 课程列表解析 ==========

    fun parseCourseList(html: String): List<Course> {
        val list = mutableListOf<Course>()
        try {
            // Only rows with at least eight td cells are considered. Header and incomplete rows
            // are filtered out by parseTableRow.
            for (row in Jsoup.parse(html).select("table tr")) {
                val cells = row.select("td")
                if (cells.size >= 8) {
                    val course = parseTableRow(cells)
                    if (course != null) {
                        list.add(course)
                    }
                }
            }
            if (list.isEmpty() && (html.trimStart().startsWith("{") || html.trimStart().startsWith("["))) {
                Log.d(TAG, "JSON 响应，前500: ${html.take(500)}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析异常: ${e.message}")
        }
        return list
    }

    /** 逐个表格解析，遇到第一个解析出课程的表格即停止 */
    fun parseMainPageCourses(html: String): List<Course> {
        val list = mutableListOf<Course>()
        try {
            // Header th cells count here too, with a six-cell minimum. The loop stops after the
            // first table that yields any course.
            for (table in Jsoup.parse(html).select("table")) {
                for (row in table.select("tr")) {
                    val cells = row.select("td, th")
                    if (cells.size >= 6) {
                        val course = parseTableRow(cells)
                        if (course != null) {
                            list.add(course)
                        }
                    }
                }
                if (list.isNotEmpty()) break
            }
        } catch (e: Exception) {
            Log.e(TAG, "主页解析异常: ${e.message}")
        }
        return list
    }

    /** 解析一行课程数据，表头行或缺少代码/名称的行返回 null */
    private fun parseTableRow(cells: List<Element>): Course? {
        return try {
            val texts = cells.map { it.text().trim() }
            // Any cell mentioning 课程名称 or 序号 marks the row as a header, and the row is skipped.
            if (texts.any { it.contains("课程名称") || it.contains("序号") }) return null

            val code = texts.getOrElse(1) { "" }
            val name = texts.getOrElse(2) { "" }
            if (name.isEmpty() || code.isEmpty()) return null

            // A missing credit cell gives 0.0, while one that is present but not a number gives
            // 1.0.
            val credit = texts.getOrElse(3) { "0" }.toFloatOrNull() ?: 1.0f
            val teacher = texts.getOrElse(4) { "未知" }
            val timeText = texts.getOrElse(5) { "" }
            val placeText = texts.getOrElse(6) { "" }
            val (capacity, enrolled) = parseCapacity(texts.getOrElse(7) { "" })

            // Ids built here take the form "jwc_<code>_<name>", so the last segment is the course
            // name, not a sequence number.
            Course(
                "jwc_${code}_$name", name, teacher, credit,
                CourseCategoryNormalizer.normalize(guessCategory(name, code)), Priority.NORMAL,
                "龙湖校区", code, capacity, enrolled, 0.0f, 0, timeText, placeText, "", false
            )
        } catch (e: Exception) {
            null
        }
    }

    /** 解析 "容量/已选" 格式，容量缺省 50，已选缺省 0 */
    private fun parseCapacity(text: String): Pair<Int, Int> {
        // "60/45" gives capacity 60 and enrolled 45. An empty or non-numeric capacity becomes 50,
        // and a missing enrolled value becomes 0.
        val parts = text.split("/")
        val capacity = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: 50
        val enrolled = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
        return Pair(capacity, enrolled)
    }

    internal fun logSelectedEntriesDiagnostics(json: String, parsed: MyTimetableParser.ParseResult) {
    }

    internal fun parseCourseDetail(json: String, courseCode: String): CourseDetail? {
        return try {
            // A reply wrapped in parentheses is unwrapped before parsing, so "({...})" parses the
            // same as "{...}".
            val trimmed = json.trim()
                .removePrefix("(")
                .removeSuffix(")")
                .trim()
            Log.d("QiangKe-JWC", "parseCourseDetail($courseCode) 前300: ${trimmed.take(300)}")

            val objects = mutableListOf<JSONObject>()
            if (trimmed.startsWith("[")) {
                collectJsonObjects(JSONArray(trimmed), objects)
            } else {
                val root = JSONObject(trimmed)
                // The records, rows and data arrays are tried in that order. Records whose code is
                // non-blank and differs from the requested code are skipped, while records with no
                // code are kept.
                val records = root.optJSONArray("records")
                    ?: root.optJSONArray("rows")
                    ?: root.optJSONArray("data")
                if (records != null && records.length() > 0) {
                    for (i in 0 until records.length()) {
                        val obj = records.optJSONObject(i) ?: continue
                        val code = readField(obj, "kch", "KCH", "courseCode")
                        if (code.isNotBlank() && code != courseCode) continue
                        objects.add(obj)
                    }
                } else {
                    // With no usable array, the root object itself is treated as the single
                    // record.
                    objects.add(root)
                }
            }

            if (objects.isEmpty()) {
                Log.w("QiangKe-JWC", "parseCourseDetail: 未找到任何课程时段记录")
                return null
            }
            buildDetailFromObjects(objects, courseCode)
        } catch (e: Exception) {
            Log.e("QiangKe-JWC", "解析课程详情异常($courseCode): ${e.message}")
            null
        }
    }

    /**
     * Objects are collected in order, and nested arrays are walked depth-first. Any other element
     * type is skipped.
     */
    private fun collectJsonObjects(arr: JSONArray, out: MutableList<JSONObject>) {
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i)
            if (obj != null) {
                out.add(obj)
                continue
            }
            val nested = arr.optJSONArray(i)
            if (nested != null) {
                collectJsonObjects(nested, out)
            }
        }
    }

    /**
     * Scalar fields come from the first object only. Schedule entries, campuses and classrooms are
     * gathered from every object.
     */
    private fun buildDetailFromObjects(objs: List<JSONObject>, courseCode: String): CourseDetail {
        val first = objs.first()
        val keys = first.keys().asSequence().toList()
        Log.d("QiangKe-JWC", "详情字段(${keys.size}): ${keys.joinToString(", ")}")

        val schedules = objs.mapNotNull { buildScheduleEntry(it) }

        val name = readField(first, "kcm", "KCM", "courseName")
        val teacher = readField(first, "jsm", "JSM", "teacher").replace("*", "")
        val credits = readField(first, "xf", "XF", "credits").toFloatOrNull() ?: 0f
        val department = readField(first, "kkxsm", "KKXSM", "department")
        val examType = readField(first, "kslxmc", "KSLXMC", "examType")
        // "id.kch" is read from a nested id object first. If every candidate is blank, the
        // requested code is used instead.
        val detailCode = readField(first, "id.kch", "kch", "KCH", "courseCode")
            .ifBlank { courseCode }
        val sequence = readField(first, "id.kxh", "kxh", "KXH", "courseSequenceCode")
        // Distinct non-blank campuses are joined with " / ". Only when there are none is a campus
        // field read from the first record.
        val campusFromSchedules = schedules.map { it.campus }.filter { it.isNotBlank() }.distinct()
            .joinToString(" / ")
        val campus = if (campusFromSchedules.isNotEmpty()) {
            campusFromSchedules
        } else {
            readField(first, "xqm", "XQMC", "XQM", "campus")
        }
        val rawSchedule = if (schedules.isNotEmpty()) {
            schedules.joinToString("\n", transform = RawScheduleFormatter)
        } else {
            extractSchedule(first)
        }
        val location = schedules.map { it.classroom }.filter { it.isNotBlank() }.distinct()
            .joinToString(" / ")
            .ifBlank { extractLocation(first) }
        val category = CourseCategoryNormalizer.normalize(readField(first, "KCLBMC", "category", "kclb"))
        val capacity = extractCapacity(first)
        // The enrolled count falls back to capacity minus remaining seats only when no positive
        // enrolled field is found.
        val selectedCount = extractEnrolled(first).takeIf { it > 0 }
            ?: enrolledFromRemaining(first, extractCapacity(first))

        return CourseDetail(
            courseCode = detailCode,
            courseName = name,
            courseSequenceCode = sequence,
            teacher = teacher,
            credits = credits,
            department = department,
            category = category,
            examType = examType,
            scheduleList = schedules,
            rawSchedule = rawSchedule,
            rawLocation = location,
            campus = campus,
            capacity = capacity,
            enrolled = selectedCount
        )
    }

    private fun buildScheduleEntry(obj: JSONObject): ScheduleEntry? {
        val id = obj.optJSONObject("id")
        // The day and start period are read from a nested id object when one exists, and from the
        // record itself otherwise. A missing value becomes -1 and sends the record down the
        // fallback path.
        val dayOfWeek = if (id != null) id.optInt("skxq", -1) else obj.optInt("skxq", -1)
        val startSection = if (id != null) id.optInt("skjc", -1) else obj.optInt("skjc", -1)
        val sectionSpan = obj.optInt("cxjc", 0)

        if (dayOfWeek > 0 && startSection > 0) {
            val day = dayOfWeekFromInt(dayOfWeek)
            // The period range spans sectionSpan periods. Start 3 with span 2 gives "3-4节", and a
            // span of 0 or 1 gives just "3节".
            val section = if (sectionSpan > 1) {
                "$startSection-${startSection + sectionSpan - 1}"
            } else {
                "$startSection"
            } + "节"
            val building = obj.optString("jxlm", "")
            // jasm is preferred and jash is the fallback. The location joins building and room
            // with a space when both are present.
            val room = obj.optString("jasm", obj.optString("jash", ""))
            val location = when {
                building.isNotBlank() && room.isNotBlank() -> "$building $room"
                building.isNotBlank() -> building
                room.isNotBlank() -> room
                else -> building
            }
            val weeks = obj.optString("zcsm", "")
            val teacher = obj.optString("jsm", "").replace("*", "")
            val campus = obj.optString("xqm", readField(obj, "XQMC", "XQM", "campus"))
            return ScheduleEntry(
                weekInfo = weeks,
                dayOfWeek = day,
                periodRange = section,
                classroom = location,
                teacher = teacher,
                campus = campus
            )
        }

        // Records without a numeric day or period become an entry with an empty day, carrying any
        // text schedule and location. They are dropped only when both are blank.
        val fallback = extractSchedule(obj)
        val location = extractLocation(obj)
        if (fallback.isBlank() && location.isBlank()) return null
        val weeks = obj.optString("zcsm", "")
        val teacher = readField(obj, "jsm", "JSM", "teacher").replace("*", "")
        val campus = readField(obj, "xqm", "XQMC", "XQM", "campus")
        return ScheduleEntry(
            weekInfo = weeks,
            dayOfWeek = "",
            periodRange = fallback,
            classroom = location,
            teacher = teacher,
            campus = campus
        )
    }

    /**
     * Values outside 1 to 7 keep their number, so 8 becomes "星期8" and 0 becomes "星期0".
     */
    private fun dayOfWeekFromInt(n: Int): String {
        return when (n) {
            1 -> "星期一"
            2 -> "星期二"
            3 -> "星期三"
            4 -> "星期四"
            5 -> "星期五"
            6 -> "星期六"
            7 -> "星期日"
            else -> "星期$n"
        }
    }

    /**
     * Candidates are tried in order, and the first non-blank one wins. A dotted name such as
     * "id.kch" walks nested objects and yields empty if any level is missing.
     */
    private fun readField(obj: JSONObject, vararg candidates: String): String {
        for (candidate in candidates) {
            val value = if (candidate.contains('.')) {
                val parts = candidate.split('.')
                var current: JSONObject? = obj
                for (i in 0 until parts.lastIndex) {
                    current = current?.optJSONObject(parts[i])
                }
                current?.optString(parts.last(), "").orEmpty()
            } else {
                obj.optString(candidate, "")
            }
            if (value.isNotBlank()) return value
        }
        return ""
    }

    internal fun parseSectionAndTimeHtml(html: String): CourseDetail? {
        return try {
            val body = html.trim()
            // A JSON body that contains "sectionTime" is rejected at once, before any HTML
            // parsing.
            if (body.startsWith("{") && body.contains("\"sectionTime\"")) {
                Log.d("QiangKe-JWC", "getSectionAndTime 返回的是作息时间表，非课程上课时间，忽略")
                return null
            }

            val doc = Jsoup.parse(html)
            val rows = doc.select("table tr")

            val scheduleEntries = mutableListOf<ScheduleEntry>()
            for (row in rows) {
                val cells = row.select("td, th")
                if (cells.size < 3) continue
                val cellTexts = cells.map { it.text().trim() }

                // Skip header rows
                if (cellTexts.any { it.contains("周次") || it.contains("星期") || it.contains("节次") }) continue

                // Columns are taken by position: week, day, periods, classroom, teacher and
                // campus. Rows with fewer than three cells are skipped, and missing later cells
                // become empty.
                val weeks = cellTexts.getOrElse(0) { "" }
                val dayOfWeek = cellTexts.getOrElse(1) { "" }
                val sections = cellTexts.getOrElse(2) { "" }
                val classroom = cellTexts.getOrElse(3) { "" }
                val teacher = cellTexts.getOrElse(4) { "" }.replace("*", "")
                val campus = cellTexts.getOrElse(5) { "" }

                scheduleEntries.add(ScheduleEntry(weeks, dayOfWeek, sections, classroom, teacher, campus))
            }

            Log.d("QiangKe-JWC", "解析到 ${scheduleEntries.size} 条上课时间/教室记录")
            // With no data rows the whole body text becomes the raw schedule, and a blank body
            // yields null.
            if (scheduleEntries.isEmpty()) {
                // No table rows found — return the raw body text as schedule
                val bodyText = doc.body()?.text() ?: ""
                Log.d("QiangKe-JWC", "getSectionAndTime bodyText: $bodyText")
                if (bodyText.isBlank()) null
                else CourseDetail(courseCode = "", courseName = "", courseSequenceCode = "", teacher = "", credits = 0f,
                    department = "", category = "", examType = "",
                    rawSchedule = bodyText)
            } else {
                val campus = scheduleEntries.firstOrNull { it.campus.isNotBlank() }?.campus.orEmpty()
                val location = scheduleEntries.mapNotNull { it.classroom.takeIf(String::isNotBlank) }
                    .distinct().joinToString(" / ")
                CourseDetail(
                    courseCode = "", courseName = "", courseSequenceCode = "",
                    teacher = scheduleEntries.firstOrNull()?.teacher.orEmpty(),
                    credits = 0f, department = "", category = "", examType = "",
                    scheduleList = scheduleEntries,
                    rawSchedule = scheduleEntries.joinToString(" | ") { "${it.periodRange} ${it.dayOfWeek} ${it.classroom}" },
                    rawLocation = location,
                    campus = campus
                )
            }
        } catch (e: Exception) {
            Log.e("QiangKe-JWC", "解析 SectionAndTime 异常: ${e.message}")
            null
        }
    }

    // Guesses a course category from keywords in the course name and code.
    private fun guessCategory(name: String, code: String): String {
        // The branches are checked in order, so the first match wins. A name such as "经济史"
        // contains 史 and is labeled 公共必修 before the economics branch is reached.
        return when {
            code.startsWith("PE") || name.contains("体育") ||
                code.startsWith("ENG") || name.contains("英语") ||
                code.startsWith("HIST") || name.contains("史") -> "公共必修"
            code.startsWith("ACCT") || name.contains("会计") ||
                code.startsWith("FINC") || name.contains("金融") ||
                code.startsWith("ECON") || name.contains("经济") -> "专业必修"
            name.contains("论") || name.contains("基础") || name.contains("原理") -> "公共必修"
            else -> "专业选修"
        }
    }

    fun auditSample(courses: List<Course>, sampleSize: Int, poolSampleSize: Int) {
    }
}
