package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.network.JwcWebService
import com.peldalia.qiangke.network.NetworkManager
import com.peldalia.qiangke.util.CourseSeatRules
import com.peldalia.qiangke.util.ScheduleParser
import com.peldalia.qiangke.util.SelectionResponseParser
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * 选课接口层：选课提交与选课池探测。
 */
object CourseApiRepository {
    /**
     * 选课提交用的 token；提交回包里带新 token 时会刷新它。
     */
    @Volatile var selectToken: String? = null

    /**
     * The whole string must be 1 to 6 digits. Signs, spaces and letters fail.
     */
    private val seqPattern = Regex("^\\d{1,6}$")

    /**
     * This is the default until a pool hit supplies a non-blank term. It feeds kcIds in every
     * submission.
     */
    @Volatile private var currentTerm: String = "2026-2027-1-1"

    /** 当前选课学期（查池命中时按池返回的学期更新）。 */
    fun getActiveTerm(): String = currentTerm

    interface SelectCallback {
        fun onSuccess(courseId: String, message: String)
        fun onFailed(courseId: String, reason: String)
    }

    internal interface FallbackCallback<T> {
        fun onSuccess(body: T)
        fun onHttpRedirect()
        fun onNeedVPNAuth()
        fun onFinalError(msg: String)
    }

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
     * Example: "jwc_ABC_01" gives "01". An id with no '_' after the prefix gives "", which
     * selectCourse rejects.
     */
    internal fun kxhOf(course: Course): String =
        course.id.removePrefix("jwc_").substringAfterLast('_', "").trim()

    private fun submitCourseInternal(course: Course, allowRefresh: Boolean, callback: SelectCallback) {
        ensureSelectContext(
            onReady = { fajhh, userId ->
                val resolveStartAt = System.currentTimeMillis()
                resolveDealType(course) { probe ->
                    probe.poolName.takeIf { it.isNotBlank() }?.let {
                        Log.d("QiangKe-JWC", "解析 dealType 耗时=${System.currentTimeMillis() - resolveStartAt}ms")
                    }
                    // The "__NO_SEATS__" marker must be checked before the null check below.
                    // Otherwise it would be sent to the server as a real dealType.
                    if (probe.dealType == "__NO_SEATS__") {
                        callback.onFailed(course.id, "剩余量为0，无法提交选课")
                        return@resolveDealType
                    }
                    val dealType = probe.dealType ?: run {
                        callback.onFailed(course.id, "未在选课池中找到该课程，无法提交选课")
                        return@resolveDealType
                    }
                    val courseName = course.name
                    val kch = course.courseCode.trim()
                    val kxh = kxhOf(course)
                    val formParams = buildSelectFormParams(courseName, kch, kxh, fajhh, dealType)
                    Log.i(
                        "QiangKe-JWC",
                        "提交: $kch@$kxh → ${probe.poolName} (dealType=${formParams["dealType"]}) → 课名=$courseName"
                    )
                    // The VPN2 state is read again here, so submission may use a different service
                    // than the one the probe used.
                    val vpn2Active = NetworkManager.isVPN2Active
                    val service = if (vpn2Active) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
                    val tag = if (vpn2Active) "VPN2 validatekcForAdminJxhjj" else "validatekcForAdminJxhjj"
                    doCall(
                        service.validatekcForAdminJxhjj(
                            token = selectToken,
                            time = System.currentTimeMillis(),
                            flag = null,
                            param = formParams
                        ),
                        tag
                    ).execute(object : FallbackCallback<String> {
                        override fun onSuccess(body: String) {
                            handleSelectResponse(body, course, formParams, allowRefresh, callback)
                        }
                        override fun onHttpRedirect() {
                            callback.onFailed(course.id, "提交被重定向 (${tag})")
                        }
                        override fun onNeedVPNAuth() {
                            callback.onFailed(course.id, "提交需要VPN认证 (${tag})")
                        }
                        override fun onFinalError(msg: String) {
                            callback.onFailed(course.id, "提交异常：${msg} (${tag})")
                        }
                    })
                }
            },
            onError = { reason -> callback.onFailed(course.id, reason) }
        )
    }

    internal fun buildSelectFormParams(courseName: String, kch: String, kxh: String, fajhh: String, dealType: String): Map<String, String> {
        // currentTerm may have just been overwritten by the pool entry that resolveDealType
        // matched, so the form must be built after probing. Example: kch "ABC", kxh "01", term
        // "2026-2027-1-1" gives "ABC@01@2026-2027-1-1".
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

    private class PoolEntry(val kch: String, val kxh: String, val kyl: Int?, val term: String)
    private class PoolPayload(val recognized: Boolean, val entries: List<PoolEntry>)
    // 三池查询结果短期缓存（8 秒有效，最多 8 条）
    private val poolCache = java.util.concurrent.ConcurrentHashMap<String, Pair<PoolPayload, Long>>()

    /**
     * Entries older than 8000 ms are removed when read and count as a miss.
     */
    private fun cachedPool(key: String): PoolPayload? {
        val (v, t) = poolCache[key] ?: return null
        if (System.currentTimeMillis() - t > 8000L) { poolCache.remove(key); return null }
        return v
    }
    private fun putPool(key: String, payload: PoolPayload) {
        // At 8 entries, expired ones are dropped first. If the map is still full, it is emptied
        // entirely rather than evicting one entry.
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
                    dealType = probe.dealType,
                    poolName = probe.poolName,
                    kyl = probe.kyl,
                    poolUsableThisRound = probe.poolUsableThisRound
                )
            )
        }
    }

    internal fun resolveDealType(course: Course, onResolved: (PoolProbe) -> Unit) {
        // If the schedule yields no slots, day and period fall back to 0.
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
        // The key only labels log lines. Matching uses kch and kxh separately.
        val key = "$kch@$kxh"
        // VPN2 在线时走备用通道服务，否则走内网服务
        val service = if (NetworkManager.isVPN2Active) NetworkManager.jwcServiceFallback
                      else NetworkManager.jwcService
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
        // All pools are exhausted. dealType is null, and poolUsableThisRound reports whether any
        // pool listed courses at all.
        if (idx >= selectPools.size) {
            Log.w("QiangKe-JWC", "三池均未命中 $key (xq=$xq jc=$jc)，池可用=$anyUsable")
            onResolved(PoolProbe(dealType = null, poolName = "", kyl = null, poolUsableThisRound = anyUsable))
            return
        }
        val (zxjxjhh, dealType, poolName) = selectPools[idx]
        // 方案选课 is always queried with xq and jc of 0, so all courses share its cache key whatever
        // their schedule.
        val xqArg = if (poolName == "方案选课") 0 else xq
        val jcArg = if (poolName == "方案选课") 0 else jc
        // The cache key is per pool and time slot, not per course. Every course probed in the same
        // slot within 8 seconds reuses one fetched list.
        val poolKey = "$zxjxjhh|$xqArg|$jcArg"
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
                val payload = parsePoolPayload(body)
                // Unparseable replies are cached too, as an unrecognized empty payload, so that
                // pool is skipped for the next 8 seconds.
                putPool(poolKey, payload)
                completePoolProbe(key, poolName, dealType, onResolved, idx, anyUsable, kch, kxh, xq, jc, service, payload)
            }
            // A redirect, a VPN auth demand or an error skips to the next pool without touching
            // anyUsable.
            override fun onHttpRedirect() {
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
        // Once any pool returns a recognized, non-empty list, usable stays true for the rest of
        // the chain.
        val usable = anyUsable ||
            (payload?.recognized == true && payload.entries.isNotEmpty())
        val entry = payload?.let { findPoolEntry(it, kch, kxh) }
        if (entry != null) {
            // A blank term leaves currentTerm unchanged. A non-blank one replaces the shared term
            // used by every later submission.
            entry.term.takeIf { it.isNotBlank() }?.let { currentTerm = it }
            // A hit with no seats ends the search. Later pools are not tried, and the
            // "__NO_SEATS__" marker is returned instead of the pool's dealType.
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
                        poolUsableThisRound = true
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
                    poolUsableThisRound = true
                )
            )
            return
        }

        // The course was not in this pool, so move to the next one and carry the usable flag
        // forward.
        tryPool(key, xq, jc, onResolved, service, kch, kxh, idx + 1, usable)
    }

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

            // yxkclist holds a JSON array encoded as a string, so it is parsed a second time.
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
                // Items lacking an "id" object are skipped, not treated as errors.
                if (arr != null) for (i in 0 until arr.length()) {
                        val one = arr.optJSONObject(i) ?: continue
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
     * Course codes match ignoring case and surrounding whitespace.
     */
    private fun codeEquals(a: String, b: String): Boolean = a.trim().equals(b.trim(), ignoreCase = true)

    private fun seqEquals(a: String, b: String): Boolean {
        val trimmedA = a.trim()
        val trimmedB = b.trim()
        if (trimmedA == trimmedB) return true
        // Differing strings still match when both are integers, so "01" equals "1". If either side
        // is non-numeric, they do not match.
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
        // A body that is not JSON, or JSON without "result", goes to SelectionResponseParser
        // instead.
        val json = runCatching { JSONObject(body) }.getOrNull()

        if (json != null && json.has("result")) {
            val result = json.optString("result", "")
            // A non-blank token replaces selectToken before the result is examined, even when the
            // result is a failure.
            val token = json.optString("token", "").takeIf { it.isNotBlank() }
            if (token != null) selectToken = token

            when {
                result == "ok" -> {
                    submitWaitingForStep(course, formParams, callback)
                }
                // Any result containing "/" is treated as an expired session.
                result.contains("/") -> {
                    // With allowRefresh false, an expired session is reported as a failure rather
                    // than refreshed.
                    if (allowRefresh) {
                        refreshContextAndRetrySelect(course, callback)
                    } else {
                        callback.onFailed(course.id, "登录已过期")
                    }
                }
                else -> {
                    val tokenKeywords = listOf("token", "令牌", "非法", "重复提交", "重新登录")
                    // Keyword matching ignores case. Only with allowRefresh does a token-like
                    // message trigger a context refresh and retry.
                    if (allowRefresh && tokenKeywords.any { result.contains(it, ignoreCase = true) }) {
                        Log.w("QiangKe-JWC", "token 失效（$result），刷新上下文重试")
                        refreshContextAndRetrySelect(course, callback)
                        return
                    }
                    callback.onFailed(course.id, result.ifBlank { "教务返回为空" })
                }
            }
        } else {
            val result = SelectionResponseParser.parse(body)
            if (result.status == SelectionResponseParser.Status.SUCCESS ||
                result.status == SelectionResponseParser.Status.ALREADY_SELECTED
            ) {
                // An already-selected course is treated like a success but is still verified
                // before the callback.
                verifySelectResult(course, attempt = 1, callback = callback)
            } else {
                callback.onFailed(course.id, result.message)
            }
        }
    }

    private fun submitWaitingForStep(course: Course, formParams: Map<String, String>, callback: SelectCallback) {
        val vpn2Active = NetworkManager.isVPN2Active
        val service = if (vpn2Active) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
        val tag = if (vpn2Active) "VPN2选课队列" else "内网选课队列"
        // The queue request reuses the exact form sent to validatekcForAdminJxhjj.
        doCall(service.submitWaitingFor(formParams), tag).execute(object : FallbackCallback<String> {
            override fun onSuccess(body: String) {
                // 不立即信任，复核选课结果后再回调
                verifySelectResult(course, attempt = 1, callback = callback)
            }
            override fun onHttpRedirect() { callback.onFailed(course.id, "队列提交被劫持") }
            override fun onNeedVPNAuth() { callback.onFailed(course.id, "队列需要VPN2且未激活") }
            override fun onFinalError(msg: String) { callback.onFailed(course.id, msg) }
        })
    }
}
