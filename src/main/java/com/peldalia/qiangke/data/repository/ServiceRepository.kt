/*
 * Fetches term lists, per-term scores, exam schedules and the training-plan title from the
 * academic web system. It does this with blocking OkHttp calls on NetworkManager.httpClient, and
 * each public load function runs on its own new Thread. Every load follows the same path: it
 * requests with httpGet or httpPost, rejects non-2xx codes through ok, sometimes checks for a
 * login page, then parses HTML with Jsoup or JSON with org.json and passes the result to a
 * SvcCallback. Callbacks run on that worker thread, so callers must switch to the main thread
 * before touching UI. Score loading needs a page GET before its data POST, and exam loading needs
 * the current term code before either exam query.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log

import com.peldalia.qiangke.data.model.ExamInfo
import com.peldalia.qiangke.data.model.ScoreRecord
import com.peldalia.qiangke.data.model.TermItem
import com.peldalia.qiangke.data.model.TermScoreResponse
import com.peldalia.qiangke.data.model.TrainingPlanInfo
import com.peldalia.qiangke.network.JwcWebService
import com.peldalia.qiangke.network.NetworkManager

import java.time.LocalDate

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * 教务系统小服务（学期列表、成绩、考试安排、培养方案）的数据仓库。
 *
 * 直接使用 NetworkManager 的 httpClient 访问 jwcxk2 教务系统的页面与 JSON 接口。
 */
object ServiceRepository {

    private const val TAG = "QiangKe-Svc"
    private const val BASE = "http://jwcxk2-aufe-edu-cn.vpn2.aufe.edu.cn:8118"

    /**
     * Results and failures arrive on the background thread that ran the request. An exception
     * thrown inside onLoaded is caught by the same try and is then also reported through onError.
     */
    interface SvcCallback<T> {
        fun onLoaded(data: T)
        fun onError(message: String)
    }

    private val svc: JwcWebService
        get() = if (NetworkManager.isVPN2Active) NetworkManager.jwcServiceFallback
                else NetworkManager.jwcService

    /** 底层 HTTP GET，供各 load 函数复用，返回 (状态码, 响应体 纯文本) */
    private fun httpGet(url: String, referer: String? = null): Pair<Int, String> {
        val client = NetworkManager.httpClient
        val b = Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
        if (referer != null) b.header("Referer", referer)
        // execute() blocks the calling thread until the response arrives, which is why every
        // caller runs inside a Thread; network failures surface as exceptions for the caller's
        // catch.
        val r = client.newCall(b.get().build()).execute()
        // A missing body becomes an empty string, so callers always get text and must rely on the
        // status code to judge success.
        return r.code to (r.body?.string() ?: "")
    }

    /** 底层 HTTP POST form，供各 load 函数复用，返回 (状态码, 响应体 纯文本) */
    private fun httpPost(url: String, form: Map<String, String>, referer: String? = null): Pair<Int, String> {
        val formBody = FormBody.Builder()
        // Fields are added in the map's iteration order, which for mapOf is the order written at
        // the call site.
        for ((k, v) in form) formBody.add(k, v)
        val b = Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            .header("X-Requested-With", "XMLHttpRequest")
            .post(formBody.build())
        if (referer != null) b.header("Referer", referer)
        // This blocks like httpGet; the X-Requested-With header marks the call as an AJAX request.
        val r = NetworkManager.httpClient.newCall(b.build()).execute()
        return r.code to (r.body?.string() ?: "")
    }

    /** 检测 CAS 登录过期（重定向到 SSO） */
    private fun isRedirectToLogin(html: String): Boolean {
        // A body containing any of these three markers is treated as a login page even when the
        // status is 2xx, because plain substring matching ignores the status code.
        return html.contains("j_spring_cas_security_check") ||
               html.contains("cas/login") ||
               html.contains("login_psw.csp")
    }

    // ────────── C. 学期列表 ──────────

    /** 学期下拉框，解析得到 (code, label)，并标记默认当前学期 */
    fun loadTerms(callback: SvcCallback<List<TermItem>>) {
        Thread {
            try {
                val resp = httpGet("$BASE/student/courseSelect/calendarSemesterCurriculum/index")
                val (code, html) = resp
                // Status is checked before the login test, so an expired session that still
                // answers 2xx is caught only by isRedirectToLogin.
                if (!ok(code)) { callback.onError("学期列表 HTTP $code"); return@Thread }
                if (isRedirectToLogin(html)) { callback.onError("登录已过期"); return@Thread }

                val doc = Jsoup.parse(html)
                // 找到学期下拉框：id=planCode
                val select = doc.selectFirst("select#planCode")
                    ?: doc.selectFirst("select[name=planCode]")
                    ?: doc.select("select").firstOrNull { it.select("option").size > 3 }
                // Lookup tries the id, then the name attribute, then the first select with more
                // than three options; if all three miss, the load fails rather than returning an
                // empty list.
                if (select == null) { callback.onError("未找到学期选择框"); return@Thread }

                val terms = select.select("option").mapNotNull { opt ->
                    val value = opt.attr("value")
                    // Options with an empty value are dropped, so every TermItem carries a
                    // non-empty code.
                    if (value.isEmpty()) return@mapNotNull null
                    val raw = opt.text().trim()
                    // Each occurrence of one season character is swapped for another so labels
                    // share one naming; other text is left untouched.
                    val label = raw.replace("春", "下").replace("秋", "上") // 简单归一化
                    // More than one option can be marked current, since either the selected
                    // attribute or the marker word in the text counts; the log below reports only
                    // the first.
                    val isCurrent = opt.hasAttr("selected") || opt.text().contains("当前")
                    TermItem(value, label, isCurrent)
                }
                Log.d(TAG, "学期列表: ${terms.size} 项，当前=${terms.firstOrNull { it.isCurrent }}")
                callback.onLoaded(terms)
            } catch (e: Exception) {
                Log.e(TAG, "loadTerms", e)
                callback.onError(e.message ?: "获取学期列表失败")
            }
        }.start()
    }

    // ────────── A. 分学期成绩 ──────────

    /**
     * 分学期成绩。先 GET 成绩页收集动态路径 <token>，再 POST 数据接口取 records 二维数组。
     */
    fun loadTermScores(termCode: String, callback: SvcCallback<TermScoreResponse>) {
        Thread {
            try {
                // 1. GET 页面取动态路径 <token>
                val pageResp = httpGet("$BASE/student/integratedQuery/scoreQuery/allTermScores/index")
                val (pageCode, pageHtml) = pageResp
                if (!ok(pageCode)) { callback.onError("成绩页 HTTP $pageCode"); return@Thread }
                if (isRedirectToLogin(pageHtml)) { callback.onError("登录已过期"); return@Thread }

                // Only the first match is used: a page containing "/x9Ab/allTermScores/data"
                // yields token "x9Ab", which is then inserted into the POST path.
                val tokenMatch = Regex("/([A-Za-z0-9]+)/allTermScores/data").find(pageHtml)
                val token = tokenMatch?.groupValues?.get(1)
                if (token == null) { callback.onError("未能提取成绩查询动态路径"); return@Thread }

                // 2. POST 数据接口
                val resp = httpPost(
                    "$BASE/student/integratedQuery/scoreQuery/$token/allTermScores/data",
                    mapOf(
                        "zxjxjhh" to termCode, "kch" to "", "kcm" to "",
                        "pageNum" to "1", "pageSize" to "100",
                        "sf_request_type" to "ajax"
                    ),
                    referer = "$BASE/student/integratedQuery/scoreQuery/allTermScores/index"
                )
                // Only page 1 with up to 100 rows is requested, so totalCount in the result can
                // exceed the number of parsed records.
                val (code, body) = resp
                if (!ok(code)) { callback.onError("成绩数据 HTTP $code"); return@Thread }

                // A body that is not a JSON object makes parseTermScores throw, and the catch
                // below reports it through onError.
                callback.onLoaded(parseTermScores(body))
            } catch (e: Exception) {
                Log.e(TAG, "loadTermScores", e)
                callback.onError(e.message ?: "获取成绩失败")
            }
        }.start()
    }

    /**
     * Expects an object shaped like {list: {records: [[...]], pageContext: {totalCount}}}; a
     * missing list or records yields a zero-count empty response rather than an error.
     */
    private fun parseTermScores(body: String): TermScoreResponse {
        val root = JSONObject(body)
        val list = root.optJSONObject("list") ?: return TermScoreResponse(0, emptyList())
        val records = list.optJSONArray("records") ?: return TermScoreResponse(0, emptyList())
        // Non-array rows and rows rejected by parseScoreRecord are skipped, so scores may be
        // shorter than records.
        val scores = (0 until records.length()).mapNotNull { i ->
            val r = records.optJSONArray(i) ?: return@mapNotNull null
            parseScoreRecord(r)
        }
        // scores.size is used only when pageContext is absent; if pageContext exists without
        // totalCount, optInt gives 0.
        val totalCount = list.optJSONObject("pageContext")?.optInt("totalCount") ?: scores.size
        return TermScoreResponse(totalCount, scores)
    }

    private fun parseScoreRecord(r: org.json.JSONArray): ScoreRecord? {
        // For a row of exactly 11 columns, indices 11 and 12 are absent, so optString returns an
        // empty string and cleanNull turns them into null. Index 10 falls back to an empty string
        // when blank or "null", while 8, 9, 11 and 12 stay nullable.
        if (r.length() < 11) return null
        fun s(idx: Int) = r.optString(idx)
        return ScoreRecord(
            s(1),
            s(2),
            s(4),
            r.optString(6, "0"),
            s(10).cleanNull() ?: "",
            s(8).cleanNull(),
            s(9).cleanNull(),
            s(11).cleanNull(),
            s(12).cleanNull()
        )
    }

    /** 去掉首尾空白；空串或 "null" 视为无值 */
    private fun String.cleanNull(): String? {
        // For example, " null " becomes null and " 85 " becomes "85". The comparison is
        // case-sensitive, so "NULL" is kept.
        val s = trim()
        return if (s.isEmpty() || s == "null") null else s
    }

    // ────────── B. 考试安排 ──────────

    /**
     * 考试安排，合并两个接口：
     * B1 校统考 GET detail → JSON 数组
     * B2 其他考试 POST queryScores → 表格数据
     */
    fun loadExams(callback: SvcCallback<List<ExamInfo>>) {
        Thread {
            try {
                // 查询范围：今天到学期末
                val termCode = fetchCurrentTermCode()
                // Without a term code neither exam query can be built, so the load stops before
                // any exam request.
                if (termCode == null) {
                    callback.onError("无法获取当前学期")
                    return@Thread
                }
                // 学期代码以 1 结尾时截止到 3 月 30 日（1–3 月查询取当年，否则取次年），否则截止到当年 9 月 30 日
                val date = LocalDate.now()
                val today = date.toString()
                // For a code ending in 1, a query in November ends on March 30 of next year and
                // one in February ends on March 30 of this year; any other code ends on September
                // 30 of this year whatever the month. The range always starts today.
                val end = when {
                    termCode.endsWith("1") -> "${if (date.monthValue <= 3) date.year else date.year + 1}-03-30"
                    else -> "${date.year}-09-30"
                }

                // B1: 校统考
                httpGet("$BASE/student/examinationManagement/examPlan/index") // 先打开考试安排首页
                // LocalDate.toString() yields yyyy-MM-dd, which has only digits and hyphens, so
                // the query needs no escaping.
                // The millisecond "_" value makes each URL unique, so a cached response is not
                // reused.
                val schoolResp = httpGet("$BASE/student/examinationManagement/examPlan/detail?start=$today&end=$end&_=${System.currentTimeMillis()}")
                val (schoolCode, schoolBody) = schoolResp
                // A non-2xx response or an unparseable body yields an empty list here instead of
                // an error, so one failing source still lets the other's exams through.
                val schoolExams = if (ok(schoolCode)) parseSchoolExams(schoolBody) else emptyList()

                // B2: 其他考试
                val otherResp = httpPost(
                    "$BASE/student/examinationManagement/othersExamPlan/queryScores?sf_request_type=ajax",
                    mapOf("zxjxjhh" to termCode, "tab" to "0", "pageNum" to "1", "pageSize" to "30")
                )
                val (otherCode, otherBody) = otherResp
                // The same holds for the second source; if both fail, onLoaded receives an empty
                // list, and only exceptions thrown by the requests reach onError.
                val otherExams = if (ok(otherCode)) parseOtherExams(otherBody) else emptyList()

                // examDate and then examTime are compared as strings, so ordering is lexicographic
                // and entries from both sources are interleaved.
                val merged = (schoolExams + otherExams).sortedWith(compareBy({ it.examDate }, { it.examTime }))
                Log.d(TAG, "考试安排: 校统考${schoolExams.size} + 其他${otherExams.size}")
                callback.onLoaded(merged)
            } catch (e: Exception) {
                Log.e(TAG, "loadExams", e)
                callback.onError(e.message ?: "获取考试安排失败")
            }
        }.start()
    }

    /** 获取当前学期代码，失败时返回 null */
    private fun fetchCurrentTermCode(): String? {
        // Expects a JSON array whose first object holds zxjxjhh. A non-2xx status, an empty array,
        // an empty value, malformed JSON or a network error all give null, and exceptions are
        // logged as warnings.
        return try {
            val resp = httpPost(
                "$BASE/main/academicInfo?sf_request_type=ajax",
                mapOf("flag" to "")
            )
            if (ok(resp.first)) {
                val arr = org.json.JSONArray(resp.second)
                if (arr.length() > 0) arr.getJSONObject(0).optString("zxjxjhh").ifEmpty { null } else null
            } else null
        } catch (e: Exception) {
            Log.w(TAG, "fetchCurrentTermCode: ${e.message}")
            null
        }
    }

    /** 校统考：GET 返回纯 JSON 数组（可能为空） */
    private fun parseSchoolExams(body: String): List<ExamInfo> {
        // A blank body or a lone closing bracket is treated as no exams before JSON parsing is
        // attempted.
        if (body.isBlank() || body.trim() == "]") return emptyList()
        return try {
            // Malformed JSON here yields an empty list without any error, unlike the score path,
            // which reports parse failures.
            val arr = org.json.JSONArray(body.trim())
            (0 until arr.length()).mapNotNull { i ->
                val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                val title = obj.optString("title")
                if (title.isEmpty()) return@mapNotNull null
                // Title "Math\nRoom 101\nSeat 5\nBring ID" gives course "Math", second line "Room
                // 101" and the remaining lines joined as "Seat 5 Bring ID"; split always returns
                // at least one element, so parts[0] exists.
                val parts = title.split("\n").map { it.trim() }
                val courseName = if (parts.lastIndex >= 0) parts[0] else ""
                val start = obj.optString("start")
                val secondLine = if (1 <= parts.lastIndex) parts[1] else ""
                val sub = parts.drop(2).joinToString(" ")
                ExamInfo(courseName, start, secondLine, sub, "校统考")
            }
        } catch (_: Exception) { emptyList() }
    }

    /** 其他考试：POST 返回 JSON {list: {records: [[...]]}} */
    private fun parseOtherExams(body: String): List<ExamInfo> {
        return try {
            val root = org.json.JSONObject(body)
            // A missing list or records returns an empty list, and a body that is not a JSON
            // object is caught and also gives an empty list.
            val records = root.optJSONObject("list")?.optJSONArray("records") ?: return emptyList()
            (0 until records.length()).mapNotNull { i ->
                val r = records.optJSONArray(i) ?: return@mapNotNull null
                // Rows with fewer than 8 columns are skipped; columns 2, 4, 5 and 6 fill the first
                // four ExamInfo fields, and the source label is fixed.
                if (r.length() < 8) return@mapNotNull null
                ExamInfo(
                    r.optString(2),
                    r.optString(4),
                    r.optString(5),
                    r.optString(6),
                    "其他考试",
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    // ────────── D. 培养方案 ──────────

    /** 培养方案。GET 返回 JSON，data[0][0] 为培养方案标题文本。 */
    fun loadTrainingPlan(callback: SvcCallback<TrainingPlanInfo>) {
        Thread {
            try {
                val resp = httpGet("$BASE/main/showPyfaInfo?sf_request_type=ajax")
                val (code, body) = resp
                if (!ok(code)) { callback.onError("培养方案 HTTP $code"); return@Thread }

                // A non-JSON body, such as an HTML page, makes JSONObject throw, and its message
                // is passed to onError.
                val root = JSONObject(body)
                val data = root.optJSONArray("data")
                if (data == null || data.length() == 0) { callback.onError("无培养方案数据"); return@Thread }
                // run lets the elvis branch report the error and return from the thread lambda in
                // one expression.
                val row0 = data.optJSONArray(0) ?: run { callback.onError("培养方案数据格式异常"); return@Thread }
                val title = row0.optString(0)

                // 从标题中提取年级（“xxxx级”）与专业名称
                val yearMatch = Regex("(\\d{4})级").find(title)
                // Title "2021级软件工程本科培养方案" gives grade "2021" and major "软件工程"; with no four-digit
                // year followed by 级, grade is empty. The longer suffix is removed first so the
                // shorter replace does not leave its leading characters behind.
                val grade = yearMatch?.groupValues?.get(1) ?: ""
                val major = title
                    .replace(Regex("\\d{4}级"), "")
                    .replace("本科培养方案", "")
                    .replace("培养方案", "")
                    .trim()

                callback.onLoaded(TrainingPlanInfo(title, major, grade))
            } catch (e: Exception) {
                Log.e(TAG, "loadTrainingPlan", e)
                callback.onError(e.message ?: "获取培养方案失败")
            }
        }.start()
    }

    /**
     * Only 2xx counts as success, so any 3xx response that reaches this check is treated as a
     * failure.
     */
    private fun ok(code: Int) = code in 200..299
}
