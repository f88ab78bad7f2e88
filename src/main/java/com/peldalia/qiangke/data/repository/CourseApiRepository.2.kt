package com.peldalia.qiangke.data.repository

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.CourseDetail
import com.peldalia.qiangke.data.model.MyCourse
import com.peldalia.qiangke.network.JwcWebService
import com.peldalia.qiangke.network.NetworkManager
import com.peldalia.qiangke.util.MyTimetableParser
import com.peldalia.qiangke.util.ScheduleParser
import kotlin.jvm.internal.Ref

object CourseApiRepository {

    private const val TAG = "QiangKe-JWC"

    /** 已选课程基线，按「课程号@课序号」索引；为 null 表示尚未建立。 */
    @Volatile
    internal var selectedBaseline: Map<String, MyTimetableParser.SelectedEntry>? = null

    interface CourseDetailCallback {
        fun onDetailLoaded(detail: CourseDetail)
        fun onError(message: String)
    }

    interface CourseListCallback {
        fun onCoursesLoaded(courses: List<Course>)
        fun onCoursesUpdated(courses: List<Course>) {}
        fun onError(message: String)
    }

    internal interface FallbackCallback<T> {
        fun onFinalError(msg: String)
        fun onHttpRedirect()
        fun onNeedVPNAuth()
        fun onSuccess(body: T)
    }

    /** 选课池探测结果：dealType 为 null 表示池中未找到该教学班。 */
    internal class PoolProbe(
        val dealType: String?,
        val poolName: String,
        val kyl: Int?,
        val poolUsable: Boolean
    )

    fun loadSectionAndTime(callback: CourseDetailCallback) {
        val isVPN2 = NetworkManager.isVPN2Active()
        /**
         * The service is chosen once per call. A VPN2 switch during the request does not affect
         * it.
         */
        val svc = if (isVPN2) NetworkManager.jwcServiceFallback
                  else NetworkManager.jwcService
        val tag = if (isVPN2) "VPN2时间详情" else "内网时间详情"

        Log.d(TAG, "加载上课时间/教室, VPN2=$isVPN2")

        doCall(svc.getSectionAndTime(mapOf("planNumber" to "", "ff" to "f")), tag)
            .execute(object : FallbackCallback<String> {
                override fun onSuccess(body: String) {
                    try {
                        val detail = parseCourseDetail(body, "")
                        // A parsed detail with zero capacity is reported as not found, the same as
                        // a null result.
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
                    // Failure messages that mention login, session, authentication or redirect are
                    // shown as an expired login. Other failures are shown as network failures.
                    if (msg.contains("登录", true) || msg.contains("session", true)
                        || msg.contains("认证", true) || msg.contains("重定向")) {
                        callback.onError("登录已过期，请重新登录教务系统")
                    } else {
                        callback.onError("网络请求失败: $msg")
                    }
                }
            })
    }

    /** 个人课表加载结果回调。 */
    interface MyTimetableCallback {
        fun onLoaded(courses: List<MyCourse>)
        fun onError(message: String)
    }

    fun loadMyTimetable(callback: MyTimetableCallback) {
        fetchMyTimetable(
            onJson = MyTimetableJsonHandler(callback),
            onError = MyTimetableErrorHandler(callback)
        )
    }

    private fun fetchMyTimetable(
        onJson: (String, MyTimetableParser.ParseResult) -> Unit,
        onError: (String) -> Unit
    ) {
        val isVPN2 = NetworkManager.isVPN2Active()
        val svc = if (isVPN2) NetworkManager.jwcServiceFallback
                  else NetworkManager.jwcService
        val tag = if (isVPN2) "VPN2个人课表" else "内网个人课表"

        Log.d(TAG, "加载个人课表 VPN2=$isVPN2")

        doCall(svc.getCalendarSemesterCurriculumPage(), tag)
            .execute(FetchTimetableCallback(
                initialSvc = svc,
                initialTag = tag,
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
        val planCode = MyTimetableParser.extractPlanCode(html)
        val dynPath = MyTimetableParser.extractDynPath(html)
        // Both the plan code and the dynamic path are needed to build the POST. Without either, no
        // request is sent.
        if (planCode.isNullOrEmpty() || dynPath.isNullOrEmpty()) {
            onError("无法解析课表学期或动态路径")
            return
        }

        val postPath = MyTimetableParser.schedulePostPath(dynPath)
        Log.d(TAG, "$label planCode=$planCode dynPath=$dynPath")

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
        // Only the call that brings done up to sample.size logs the summary and starts the pool
        // audit. Earlier calls return at once.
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

        // Only courses with a parsed time slot go on to pool probing, capped at poolSampleSize, in
        // sample order.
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
        // An empty sample returns here before any request, so auditSampleFinishOne never runs and
        // the pool audit is never reached.
        if (idx.element >= sample.size) return
        val end = minOf(idx.element + 6, sample.size)
        val batch = sample.subList(idx.element, end)
        // The cursor moves by the full batch width even on the last, shorter batch. The next call
        // then stops at the size check above.
        idx.element += 6
        // Every course must reach auditSampleFinishOne exactly once, whether it is skipped,
        // succeeds or fails. Otherwise done never equals sample.size and the audit never finishes.
        for (c in batch) {
            val kch = c.courseCode
            val kxh = kxhOf(c)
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
                        // A detail counts as scheduled if it has either a schedule text or a
                        // positive capacity.
                        if (d != null && (d.rawSchedule.isNotBlank() || d.capacity > 0)) {
                            withSchedule.element++
                            capacityOf[cId] = d.capacity
                            val slot = ScheduleParser.parse(d.rawSchedule).firstOrNull()
                            // Only the first parsed slot is kept, as day to start period.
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
        // The next batch is posted 200 ms after this one is sent, not after its replies arrive.
        // With 14 courses, batches of 6, 6 and 2 go out at 0, 200 and 400 ms.
        handler.postDelayed({ auditSampleNextBatch(idx, sample, noSeq, handler, done, withSchedule, noSchedule, failed, capacityOf, poolSampleSize, slotOf) }, 200)
    }

    /** 逐门探测抽样教学班所在的选课池，打印池余量 vs 详情容量。 */
    private fun auditPools(
        sample: List<Course>,
        slotOf: Map<String, Pair<Int, Int>>,
        capacityOf: Map<String, Int>
    ) {
        if (sample.isEmpty()) {
            Log.w(TAG, "审计池: 无可用样本（需先拿到课表时段）")
            return
        }
        Log.d(TAG, "审计池开始: ${sample.size} 门")
        // The delays are posted on the main looper, so each follow-up probe starts from the main
        // thread.
        val handler = Handler(Looper.getMainLooper())
        val hit = Ref.IntRef(); val absent = Ref.IntRef(); val unusable = Ref.IntRef()
        auditPoolsNext(Ref.IntRef(), sample, hit, absent, unusable, arrayListOf(), slotOf, capacityOf, handler)
    }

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
        // The index is advanced before the asynchronous probe, so the delayed call resumes at the
        // next course.
        val c = sample[i.element++]
        // Courses without a slot are probed with day 0 and period 0.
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
            // Pool probes run one at a time, each next probe 250 ms after the previous result
            // arrives.
            handler.postDelayed({ auditPoolsNext(i, sample, hit, absent, unusable, absentNames, slotOf, capacityOf, handler) }, 250)
        }
    }

    private fun svcForDetail(): JwcWebService =
        if (NetworkManager.isVPN2Active()) NetworkManager.jwcServiceFallback
        else NetworkManager.jwcService

    fun clearSelectedBaseline() {
        selectedBaseline = null
    }

    /**
     * 拉当前账号个人课表并写入已选基线。成功回 true，否则 false。
     */
    fun snapshotSelectedBaseline(onDone: (Boolean) -> Unit) {
        fetchMyTimetable(
            onJson = { json, parsed ->
                val entries = trustedSelectedEntries(json, parsed)
                if (entries == null) {
                    // On an untrusted parse the existing baseline is left unchanged.
                    onDone(false)
                } else {
                    // Each entry is keyed as course code @ section number. A later entry with the
                    // same key replaces an earlier one.
                    selectedBaseline = entries.associateBy { "${it.kch}@${it.kxh}" }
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
        val list = MyTimetableParser.parseSelectedEntries(json)
        // A timetable that has courses but yields no selected entries gives null. An empty
        // timetable gives an empty list, which is still a usable baseline.
        return if (list.isEmpty() && parsed.courses.isNotEmpty()) null else list
    }

    private fun loadFromMainPage(callback: CourseListCallback) {
        val isVPN2 = NetworkManager.isVPN2Active()
        val svc = if (isVPN2) NetworkManager.jwcServiceFallback
                  else NetworkManager.jwcService
        val tag = if (isVPN2) "VPN2主页" else "内网主页"

        doCall(svc.getCourseSelectPage(), tag)
            .execute(MainPageCallback(callback))
    }
}
