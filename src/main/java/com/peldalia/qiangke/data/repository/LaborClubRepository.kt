/*
 * Talks to the labor-club platform using a ticket obtained by posting the student ID and CAS
 * password. ensureSessionBlocking logs in once and stores the ticket, and call adds it as a
 * header, logging in again once on a 401. The dashboard load chains four calls in a fixed order on
 * one worker thread. applyJoin and applyActivity share the private apply step and differ only in
 * how they deliver its result. The ticket and the credentials provider are volatile fields read
 * from many threads, and a provider must be set before the first request or login throws.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log

import com.peldalia.qiangke.data.model.LaborActionResult
import com.peldalia.qiangke.data.model.LaborActivity
import com.peldalia.qiangke.data.model.LaborClubInfo
import com.peldalia.qiangke.data.model.LaborClubProgress
import com.peldalia.qiangke.network.NetworkManager

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * 劳动俱乐部平台：用统一认证（CAS）学号密码换取平台 ticket，之后的请求都带上它。
 * 首页四板块（进度 / 已加入俱乐部 / 我的活动 / 可报名活动）与报名。
 */
object LaborClubRepository {

    private const val TAG = "QiangKe-Labor"
    private const val BASE = "http://ldjlb-aufe-edu-cn.vpn2.aufe.edu.cn:8118"

    interface SvcCallback<T> {
        fun onLoaded(data: T)
        fun onError(message: String)
    }

    /**
     * Blank means no session. It is set only after a successful login and cleared by resetSession.
     */
    @Volatile
    private var ticket = ""

    @Volatile
    private var credentials: (() -> Pair<String, String>)? = null

    /** (学号, CAS 密码) 的来源，登录劳动平台时读取。 */
    fun setCredentialsProvider(p: () -> Pair<String, String>) {
        credentials = p
    }

    /** 作废当前平台会话，下次请求时重新登录。 */
    fun resetSession() {
        ticket = ""
    }

    /** 确保平台会话可用；拿不到 ticket 时抛出带原因的异常（网络错误为 IOException）。 */
    @Synchronized
    fun ensureSessionBlocking() {
        // Because the method is synchronized, concurrent callers wait on one login, and later
        // entrants see the stored ticket and return at once.
        if (ticket.isNotBlank()) return
        // Without a provider the pair is blank, so the next check throws before any network
        // request.
        val (sid, pwd) = credentials?.invoke() ?: ("" to "")
        if (sid.isBlank() || pwd.isBlank()) throw IllegalStateException("未获取到统一认证凭据")
        val form = FormBody.Builder().add("username", sid).add("password", pwd).build()
        val (code, body) = send(Request.Builder().url("$BASE/api/login").post(form).build())
        // A non-JSON body yields null, so the message falls back to the HTTP code; for example, an
        // HTML error page with 502 gives "HTTP 502". A non-blank JSON msg takes priority when
        // present.
        val json = runCatching { JSONObject(body) }.getOrNull()
        val t = json?.optString("ticket").orEmpty()
        if (code !in 200..299 || t.isBlank()) {
            throw IllegalStateException("未获取到劳动平台 ticket：" + json?.optString("msg").orEmpty().ifBlank { "HTTP $code" })
        }
        ticket = t
    }

    fun loadDashboard(cb: SvcCallback<LaborDashboard>) {
        Thread {
            try {
                // The four requests run one after another, and any exception aborts the whole
                // load, so the callback never receives a partial dashboard.
                val p = call("/api/progress").optJSONObject("data") ?: JSONObject()
                val progress = LaborClubProgress(p.optDouble("score", 0.0), p.optInt("percent"), p.toString())
                val clubs = list(call("/api/clubs/joined")).map {
                    LaborClubInfo(it.optString("id"), it.optString("name"), it.optString("category"),
                        it.optString("teacher"), it.optString("description"))
                }
                val mine = list(call("/api/activities/mine")).map(::activityOf)
                val available = list(call("/api/activities")).map(::activityOf)
                cb.onLoaded(LaborDashboard(progress, clubs, mine, available))
            } catch (e: Exception) {
                Log.w(TAG, "loadDashboard: ${e.message}")
                cb.onError(errorText(e))
            }
        }.start()
    }

    /** 可报名活动分组（排除已报名的 [myIds]）：已截止 / 未开始 / 已满 / 当前可抢。 */
    fun categorizeAvailable(available: List<LaborActivity>, myIds: Set<String>): LaborAvailableGroups {
        // The checks run in order, so an activity past its sign-up end counts as expired even if
        // it is also full, and a blank or unparsable time skips its check. For example, totalCount
        // 30 with currentCount 30 inside the window is full, while totalCount 0 is treated as
        // unlimited and stays grabbable.
        val now = System.currentTimeMillis()
        val grabbable = ArrayList<LaborActivity>()
        val full = ArrayList<LaborActivity>()
        val notStarted = ArrayList<LaborActivity>()
        val expired = ArrayList<LaborActivity>()
        for (a in available) {
            if (a.id in myIds) continue
            val start = parseTime(a.signUpStartAt)
            val end = parseTime(a.signUpEndAt)
            when {
                end != null && now > end -> expired += a
                start != null && now < start -> notStarted += a
                a.totalCount > 0 && a.currentCount >= a.totalCount -> full += a
                else -> grabbable += a
            }
        }
        return LaborAvailableGroups(grabbable, full, notStarted, expired)
    }

    fun applyJoin(activityId: String, cb: SvcCallback<LaborActionResult>) {
        Thread {
            // On an exception, onError fires and the thread returns before onLoaded, so only one
            // callback runs. A refusal from the platform still arrives through onLoaded, with
            // success false.
            val r = try { apply(activityId, null) } catch (e: Exception) { cb.onError(errorText(e)); return@Thread }
            cb.onLoaded(r)
        }.start()
    }

    /**
     * runInterruptible runs the blocking request on the IO dispatcher so coroutine cancellation
     * can interrupt it. Exceptions thrown by apply become a failed result carrying errorText.
     */
    suspend fun applyActivity(activityId: String, identityName: String?): LaborActionResult =
        runInterruptible(Dispatchers.IO) {
            try { apply(activityId, identityName) } catch (e: Exception) { LaborActionResult(false, errorText(e)) }
        }

    private fun apply(activityId: String, identityName: String?): LaborActionResult {
        // identityName is sent only when non-blank. Success is judged solely by code 0 in the
        // JSON, and a missing code reads as -1, which means failure.
        val form = linkedMapOf("activityId" to activityId)
        if (!identityName.isNullOrBlank()) form["identityName"] = identityName
        val r = call("/api/activities/apply", form)
        val msg = r.optString("msg")
        return if (r.optInt("code", -1) == 0) LaborActionResult(true, msg.ifBlank { "报名成功" })
        else LaborActionResult(false, msg.ifBlank { "报名失败" })
    }

    /** 带 ticket 请求；会话过期（401）时重登一次再试。 */
    private fun call(path: String, form: Map<String, String>? = null): JSONObject {
        // After a 401 the ticket is dropped and one fresh login is tried. A second 401 throws, so
        // the path is requested at most twice per call.
        ensureSessionBlocking()
        var (code, body) = send(request(path, form))
        if (code == 401) {
            resetSession()
            ensureSessionBlocking()
            val again = send(request(path, form))
            code = again.first; body = again.second
            if (code == 401) throw IllegalStateException("劳动平台会话重建后仍失败，请重新登录")
        }
        if (code !in 200..299) throw IllegalStateException("劳动平台请求失败（HTTP $code）")
        return JSONObject(body)
    }

    /**
     * The ticket is read when the request is built, so the retry after re-login carries the new
     * one. A non-null form makes this a POST; otherwise it stays a GET.
     */
    private fun request(path: String, form: Map<String, String>?): Request =
        Request.Builder().url(BASE + path).header("ticket", ticket).apply {
            if (form != null) post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build())
        }.build()

    private fun send(req: Request): Pair<Int, String> =
        NetworkManager.httpClient.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }

    /**
     * A missing data array gives an empty list, and entries that are not objects are skipped.
     */
    private fun list(json: JSONObject): List<JSONObject> {
        val arr = json.optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private fun activityOf(o: JSONObject) = LaborActivity(
        id = o.optString("id"),
        title = o.optString("title"),
        clubName = o.optString("clubName"),
        activityTime = o.optString("activityTime"),
        location = o.optString("location"),
        hours = o.optDouble("hours", 0.0),
        status = o.optString("status"),
        signed = o.optBoolean("signed"),
        joined = o.optBoolean("joined"),
        currentCount = o.optInt("currentCount"),
        totalCount = o.optInt("totalCount"),
        description = o.optString("description"),
        startAt = o.optString("startAt"),
        endAt = o.optString("endAt"),
        signUpStartAt = o.optString("signUpStartAt"),
        signUpEndAt = o.optString("signUpEndAt"),
    )

    /**
     * Patterns go from most to least precise, and the first successful parse wins. A value with
     * hours and minutes but no seconds fails the first pattern and matches the second. The result
     * is epoch milliseconds in the device's default time zone.
     */
    private fun parseTime(s: String): Long? {
        if (s.isBlank()) return null
        for (p in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
            runCatching { return SimpleDateFormat(p, Locale.CHINA).parse(s.trim())!!.time }
        }
        return null
    }

    /**
     * Network failures get one fixed message instead of raw socket text. Other exceptions pass
     * their own message through.
     */
    private fun errorText(e: Exception): String =
        if (e is IOException) "网络异常，未能连接劳动平台" else e.message ?: "未知错误"
}
