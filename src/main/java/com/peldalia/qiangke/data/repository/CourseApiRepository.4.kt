package com.peldalia.qiangke.data.repository

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.Priority
import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.network.JwcWebService
import com.peldalia.qiangke.network.NetworkManager
import com.peldalia.qiangke.util.CourseCategoryNormalizer
import com.peldalia.qiangke.util.CourseSeatRules
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * 教务系统 API 交互仓库
 */
object CourseApiRepository {

    private interface FallbackCallback<T> {
        fun onSuccess(body: T)
        fun onHttpRedirect()
        fun onNeedVPNAuth()
        fun onFinalError(msg: String)
    }

    /** 当前选课上下文缓存 — selectToken + fajhh */
    @Volatile private var selectToken: String? = null
    @Volatile private var selectFajhh: String? = null

    /** 缓存总学分要求（避免重复请求教学计划页）key=studentId */
    @Volatile private var cachedRequired: Pair<String, Double>? = null

    /** 容量字段名（小写，忽略大小写匹配） */
    private val capacityKeys = setOf("xss", "jxrl", "zxrl", "bkskrl", "rlbl", "kxrl", "capacity")

    /** 已选人数字段名（小写，忽略大小写匹配） */
    private val enrolledKeys = setOf("yxzrs", "yxrs", "ztrs", "enrolled")

    /**
     * 选课提交后回查课表，确认是否已选上。
     *
     * @param attempt 第几次查（1/2）
     */
    private fun verifySelectResult(
        course: Course,
        attempt: Int,
        callback: SelectCallback
    ) {
        val courseCode = course.courseCode.trim()
        val kxh = kxhOf(course)
        val courseKey = "$courseCode@$kxh"

        // 第一次短延迟，第二次长延迟
        val delayMs = if (attempt == 1) 1500L else 3500L
        // The first check waits 1500 ms and the second waits 3500 ms, so a result is decided
        // roughly 5 s after submission plus two request times. The lookup is posted on the main
        // looper.
        Handler(Looper.getMainLooper()).postDelayed({
            fetchMyTimetable(
                { list, _ ->
                    // 课表中存在同课程号@课序号即视为已选上
                    val ok = list.any { c -> "${c.courseCode.trim()}@${kxhOf(c)}" == courseKey }

                    if (ok) {
                        callback.onSuccess(
                            course.id,
                            "选课成功（已在教务课表确认）"
                        )
                    } else {
                        // 第一次查不到时，补查一次；第二次仍查不到，才标记失败
                        if (attempt < 2) {
                            Log.d("QiangKe-JWC", "回查第 $attempt 次未见课程，继续确认: $courseKey")
                            // Retries stop at attempt 2. Success is reported only when the
                            // timetable holds the same courseCode@kxh; submitting alone never
                            // counts as selected.
                            verifySelectResult(course, attempt + 1, callback)
                        } else {
                            callback.onFailed(
                                course.id,
                                "已提交选课队列，但教务系统未返回可见结果，请稍后刷新我的课表确认"
                            )
                        }
                    }
                },
                { errMsg -> verifyUnavailable(course, attempt, errMsg, callback) }
            )
        }, delayMs)
    }

    /** 回查不可用：第一次延迟后再查，第二次仍不可用则按未确认失败处理 */
    private fun verifyUnavailable(course: Course, attempt: Int, reason: String, callback: SelectCallback) {
        if (attempt < 2) {
            Log.d("QiangKe-JWC", "回查第 $attempt 次不可用（$reason），延迟后再查")
            // A failed timetable lookup uses the same two-attempt budget as a lookup that finds
            // nothing. The second failure ends in onFailed, never onSuccess.
            verifySelectResult(course, attempt + 1, callback)
        } else {
            Log.w("QiangKe-JWC", "回查不可用，未确认: $reason")
            callback.onFailed(
                course.id,
                "已提交选课队列，但回查失败（$reason），未确认前不按成功处理"
            )
        }
    }

    /**
     * Clearing both fields makes ensureSelectContext reload the select page. allowRefresh = false
     * keeps this to one refresh per submission instead of a loop.
     */
    private fun refreshContextAndRetrySelect(course: Course, callback: SelectCallback) {
        selectToken = null
        selectFajhh = null
        submitCourseInternal(course, allowRefresh = false, callback = callback)
    }

    interface StudentInfoCallback {
        fun onInfoLoaded(info: StudentInfo)
        fun onError(message: String)
    }

    interface SelectCallback {
        fun onSuccess(courseId: String, message: String)
        fun onFailed(courseId: String, reason: String)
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
        val text = "$n($kch@$kxh)"
        // 每个字符码点后追加逗号
        return buildString {
            text.forEach {
                // Each UTF-16 char becomes its decimal code followed by a comma, so the output
                // always ends with a comma. For example, "A(1@2)" becomes "65,40,49,64,50,41,". A
                // character outside the BMP yields two surrogate codes.
                append(it.code)
                append(',')
            }
        }
    }

    /** 把选课失败原因归一化为可读提示 */
    private fun normalizeSelectFailure(reason: String): String {
        val lower = reason.lowercase()
        return when {
            // The order matters. A 5xx match wins first, and "timeout" is checked before
            // "connection", so "connection timed out" maps to the timeout message. The blank check
            // is last, which is safe because a blank string matches nothing above it.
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

    /** 课序号：优先 XH，否则取 id 末段 */
    private fun kxhOf(course: Course): String {
        val xh = course.xh.trim()
        if (xh.isNotBlank()) return xh
        // When the id has no "_", substringAfterLast returns the whole id. "1" is used only when
        // the id is blank or ends in "_", as with "jwc_KCH_" when KXH was empty.
        return course.id.substringAfterLast("_").ifBlank { "1" }
    }

    /**
     * 提交选课。
     */
    fun submitCourse(course: Course, callback: SelectCallback) {
        submitCourseInternal(course, allowRefresh = true, callback = callback)
    }

    // ═══════════════════════════════════════════
    //  退课
    // ═══════════════════════════════════════════

    /**
     * 提交退课：先确保选课上下文，再按当前网络选择服务提交。
     */
    fun quitCourse(courseId: String, courseCode: String, courseSeq: String, callback: SelectCallback) {
        // The service is chosen when quitCourse is called, not after the context finishes loading.
        val useVpn2 = NetworkManager.isVPN2Active()
        Log.d("QiangKe-JWC", "提交退课: $courseCode seq=$courseSeq (VPN2=$useVpn2)")
        ensureSelectContext(
            onReady = { _, fajhh ->
                val svc = if (useVpn2) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
                svc.quitCourse(courseCode, courseSeq, fajhh, "0", "jxbids")
                    .enqueue(object : Callback<String> {
                        override fun onResponse(call: Call<String>, response: Response<String>) {
                            val body = response.body() ?: run {
                                callback.onFailed(courseId, "退课返回为空")
                                return
                            }
                            Log.d("QiangKe-JWC", "退课返回: ${body.take(200)}")
                            // The first "msg" value is taken up to the next quote. Quitting counts
                            // as successful only if that text contains "成功". A blank msg is
                            // reported together with the first 100 characters of the body.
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
        // Both volatile fields are read into locals once, so the check and the onReady call see
        // the same pair.
        val existingToken = selectToken
        val existingFajhh = selectFajhh
        if (!existingToken.isNullOrBlank() && !existingFajhh.isNullOrBlank()) {
            onReady(existingToken, existingFajhh)
            return
        }

        val useVpn2 = NetworkManager.isVPN2Active()
        val svc = if (useVpn2) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
        doCall(svc.getCourseSelectPage(), "选课主页").execute(object : FallbackCallback<String> {
            override fun onSuccess(body: String) {
                val kc = body.extractBetween("token_kc = ", ";")
                val bykc = body.extractBetween("token_bykc = ", ";")
                val ip = body.extractIpaddress()
                val fajhh = body.extractBetween("var m_Fajhh = ", ";")
                val sfktk = body.extractBetween("var inputSfktkXf = ", ";")
                val exp = body.extractBetween("token_exp = ", ";")
                // The token is stored even when blank, and fajhh is stored the same way. A partial
                // result is still reloaded next time, because ensureSelectContext reuses the cache
                // only when both values are non-blank.
                selectToken = body.extractXq1ScriptToken(kc, bykc, ip, sfktk, exp)

                selectFajhh = fajhh
                if (selectToken.isNullOrBlank() || fajhh.isNullOrBlank()) {
                    onError("获取选课令牌失败")
                } else {
                    onReady(selectToken!!, fajhh)
                }
            }

            // On a redirect or a VPN prompt, neither onReady nor onError runs, so the caller gets
            // no callback.
            override fun onHttpRedirect() {}
            override fun onNeedVPNAuth() {}
            override fun onFinalError(msg: String) { onError(msg) }
        })
    }

    // ═══════════════════════════════════════════
    //  工具：请求执行器
    // ═══════════════════════════════════════════

    /** 请求及其日志标签 */
    private class FallbackEntry<T>(val call: Call<T>, val label: String)

    /** 把请求包装为 FallbackCall */
    private fun <T> doCall(call: Call<T>, label: String): FallbackCall<T> {
        return FallbackCall(FallbackEntry(call, label))
    }

    private class FallbackCall<T>(private val entry: FallbackEntry<T>) {
        fun execute(callback: FallbackCallback<T>) {
            val call = entry.call
            val startMs = System.currentTimeMillis()
            fun elapsed() = "${System.currentTimeMillis() - startMs}ms"
            // A Retrofit Call runs only once, so a clone is enqueued each time. This lets the same
            // FallbackCall execute repeatedly.
            call.clone().enqueue(object : Callback<T> {
                override fun onResponse(c: Call<T>, response: Response<T>) {
                    val code = response.code()
                    val el = elapsed()
                    Log.d("QiangKe-JWC", "${entry.label} HTTP $code (${el}): ${c.request().url}")
                    when (code) {
                        200, 302, 301, 303, 307 -> {
                            val loc = response.headers()["Location"] ?: ""
                            // The VPN check only applies to non-200 codes. A 3xx whose Location
                            // lacks "VPN" is handled like 200 and its body goes to onSuccess.
                            if (code != 200 && loc.contains("VPN")) {
                                Log.d("QiangKe-JWC", "${entry.label} → VPN重定向: $loc")
                                callback.onNeedVPNAuth()
                                return
                            }
                            response.body()?.let {
                                callback.onSuccess(it)
                            } ?: callback.onFinalError("${entry.label} 返回为空")
                        }
                        304 -> {
                            Log.d("QiangKe-JWC", "${entry.label} HTTP 304 (未修改)")
                            callback.onHttpRedirect()
                        }
                        401, 403 -> callback.onNeedVPNAuth()
                        else -> callback.onFinalError("${entry.label} HTTP $code")
                    }
                }

                override fun onFailure(c: Call<T>, t: Throwable) {
                    val el = elapsed()
                    Log.d("QiangKe-JWC", "${entry.label} 失败(${el}): ${t.javaClass.simpleName} ${t.message}")
                    val msg = t.message ?: ""
                    // Any failure message containing "306", "304" or "Not Modified" is routed to
                    // onHttpRedirect, including messages where those digits appear for some other
                    // reason.
                    if (msg.contains("306") || msg.contains("304") || msg.contains("Not Modified")) {
                        callback.onHttpRedirect()
                    } else {
                        callback.onFinalError(msg)
                    }
                }
            })
        }
    }

    // ═══════════════════════════════════════════
    //  课程列表解析
    // ═══════════════════════════════════════════

    /**
     * 详情类别归一化：详情类别为空时用兜底类别；
     * 详情类别不在已知类别中时，优先用归一化后的兜底类别。
     */
    private fun normalizeDetailCategory(detailCategory: String, fallbackCategory: String): String {
        // A blank detail returns fallbackCategory without normalizing it. An unknown detail
        // prefers the normalized fallback and keeps raw only when that fallback is blank.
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
    private fun parseJsonCourseList(json: String): List<Course> {
        val list = ArrayList<Course>()
        try {
            val root = JSONObject(json)
            val records = root.optJSONArray("records") ?: return list
            for (i in 0 until records.length()) {
                val o = records.getJSONObject(i)
                val kch = o.optString("KCH", "")
                val kcm = o.optString("KCM", "")
                val teacher = o.optString("JSM", "").replace("*", "")
                // A missing or non-numeric XF gives 1 credit.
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

                // Records without both a name and a code are dropped. When KXH is empty, the id
                // ends in "_".
                if (kcm.isNotEmpty() && kch.isNotEmpty()) {
                    val id = "jwc_${kch}_$kxh"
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
        val sksj = obj.optString("SKSJ", "")
        if (sksj.isNotBlank()) return sksj
        val weeks = obj.optString("SKZC", "").takeIf { it.isNotBlank() }
        val weekday = obj.optString("SKXQ", "").takeIf { it.isNotBlank() }
        val periods = obj.optString("SKJC", "").takeIf { it.isNotBlank() }
        // Fallback keys are tried only when week, weekday and period are all blank. Otherwise the
        // present parts are joined with spaces, for example "1-16", "3" and "1-2" give "1-16 3
        // 1-2".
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
        // Keys are visited in the JSON object's order, not the set's order, so the first matching
        // key that holds a number wins. "30/50" yields 30.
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
        // Without a positive capacity there is nothing to subtract from, so the result is 0.
        if (capacity <= 0) return 0
        val remaining = optIntIgnoreCase(obj, setOf("bkskyl", "kyl")) ?: return 0
        return CourseSeatRules.enrolledFromRemaining(capacity, remaining)
    }

    // ═══════════════════════════════════════════
    //  学生信息
    // ═══════════════════════════════════════════

    fun loadStudentInfo(studentId: String, callback: StudentInfoCallback) {
        val svc = if (NetworkManager.isVPN2Active()) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
        doCall(svc.getPlanCompletionPage(), "方案页").execute(object : FallbackCallback<String> {
            override fun onSuccess(body: String) {
                val code = studentId
                // The date is formatted in the device's default time zone.
                val now = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(java.util.Date())

                val info = StudentInfo(
                    studentId = code,
                    major = body.extractBetween("专 业: <strong>", "</strong>")?.clean() ?: "",
                    college = body.extractBetween("学 院: <strong>", "</strong>")?.clean() ?: "",
                    className = body.extractBetween("班 级: <strong>", "</strong>")?.clean() ?: "",
                    grade = body.extractBetween("入学年份: <strong>", "</strong>")?.clean() ?: "",
                    enrollYear = body.extractBetween("入学年份: <strong>", "</strong>")?.clean()?.take(4)
                        ?: code.take(4),
                    planName = body.extractBetween("方案名称: <strong>", "</strong>")?.clean()?.take(22)
                        ?: "",
                    lastUpdated = now
                )

                // 补充总学分要求与学业信息
                fetchRequiredCredits(svc, code) { credits ->
                    val withCredits = if (credits > 0) info.copy(totalRequiredCredits = credits) else info
                    enrichAcademicInfo(svc, withCredits) { enriched ->
                        callback.onInfoLoaded(enriched)
                    }
                }
            }

            override fun onHttpRedirect() {}
            override fun onNeedVPNAuth() {}
            override fun onFinalError(msg: String) { callback.onError(msg) }
        })
    }

    /**
     * 总学分要求：先查缓存，再请求教学计划页解析；取不到时回调 0。
     */
    private fun fetchRequiredCredits(
        svc: JwcWebService,
        studentId: String,
        onDone: (Double) -> Unit
    ) {
        fun finish(credits: Double) {
            cachedRequired = studentId to credits
            Log.d("QiangKe-JWC", "官方要求总学分=$credits（已缓存）")
            onDone(credits)
        }

        // There is a single cache slot. It is reused only for the same student with a positive
        // value, and any other student overwrites it.
        cachedRequired?.takeIf { it.first == studentId && it.second > 0 }?.let {
            Log.d("QiangKe-JWC", "官方要求总学分(缓存)=${it.second}")
            onDone(it.second)
            return
        }

        // 先试教学计划页，解析不到再试学生首页
        doCall(
            svc.getDynamicPage("student/integratedQuery/instructionPlanQuery/detail/index"),
            "教学计划页"
        ).execute(object : FallbackCallback<String> {
            override fun onSuccess(body: String) {
                val credits = body.extractTotalRequiredCredits()
                if (credits != null) finish(credits) else {
                    Log.d("QiangKe-JWC", "教学计划页未解析到总学分，改试学生首页")
                    fetchCreditsFromStudentPortal(svc, onFound = { c ->
                        if (c != null) finish(c) else onDone(0.0)
                    })
                }
            }
            // A redirect or VPN prompt on the plan page falls back to the student portal, but a
            // hard error gives 0 without trying the portal.
            override fun onHttpRedirect() { fetchCreditsFromStudentPortal(svc) { c -> c?.let { finish(it) } ?: onDone(0.0) } }
            override fun onNeedVPNAuth() { fetchCreditsFromStudentPortal(svc) { c -> c?.let { finish(it) } ?: onDone(0.0) } }
            override fun onFinalError(msg: String) {
                Log.w("QiangKe-JWC", "教学计划页失败: $msg")
                onDone(0.0)
            }
        })
    }

    /** 请求学生首页并解析总学分要求 */
    private fun fetchCreditsFromStudentPortal(
        svc: JwcWebService,
        onFound: (Double?) -> Unit
    ) {
        doCall(svc.getStudentPortal(), "学生首页").execute(object : FallbackCallback<String> {
            override fun onSuccess(body: String) {
                val credits = body.extractTotalRequiredCredits()
                if (credits != null) onFound(credits) else onFound(null)
            }
            override fun onHttpRedirect() { onFound(null) }
            override fun onNeedVPNAuth() { onFound(null) }
            override fun onFinalError(msg: String) { onFound(null) }
        })
    }

    /**
     * 学业信息接口（POST）：GPA、均分、排名与当前学期。
     */
    private fun enrichAcademicInfo(svc: JwcWebService, info: StudentInfo, onDone: (StudentInfo) -> Unit) {
        // This is posted with an empty body. Any failure keeps info unchanged and leaves isLoaded
        // as it was.
        doCall(svc.postAcademicInfo(""), "学业信息").execute(object : FallbackCallback<String> {
            override fun onSuccess(body: String) {
                onDone(mergeAcademicInfo(info, body))
            }
            override fun onHttpRedirect() { onDone(info) }
            override fun onNeedVPNAuth() { onDone(info) }
            override fun onFinalError(msg: String) {
                Log.w("QiangKe-JWC", "学业信息未取: $msg")
                onDone(info)
            }
        })
    }

    private fun mergeAcademicInfo(info: StudentInfo, body: String): StudentInfo {
        return try {
            val trimmed = body.trim()
            // Only a JSON array is accepted and only its first element is read. Missing fields
            // keep their current values, and isLoaded is set only after a successful parse.
            if (trimmed.isEmpty() || !trimmed.startsWith("[")) {
                Log.w("QiangKe-JWC", "学业信息非 JSON 数组: ${trimmed.take(120)}")
                return info
            }
            val arr = JSONArray(trimmed)
            if (arr.length() == 0) return info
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
                isLoaded = true
            )
            Log.d("QiangKe-JWC", "学业信息: GPA=${updated.gpa} 均分=${updated.averageScore} 排名=${updated.rank}/${updated.rankTotal}")
            updated
        } catch (e: Exception) {
            Log.w("QiangKe-JWC", "学业信息解析失败: ${e.message}")
            info
        }
    }

}
