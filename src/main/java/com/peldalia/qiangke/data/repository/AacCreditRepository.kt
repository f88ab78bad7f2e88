/*
 * Fetches second-classroom credit data over the shared OkHttp client. A session step opens the
 * platform root once. The dashboard load then requests the total-score endpoint and the category
 * endpoint, in that order, and merges both into one AacCreditDashboard. The sessionReady flag is
 * shared by prewarm and loadDashboard, so a successful prewarm lets a later load skip the root
 * request. Each public call runs on a new thread and reports through SvcCallback on that same
 * thread, not on the main thread.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log

import com.peldalia.qiangke.data.model.AacCreditCategory
import com.peldalia.qiangke.data.model.AacCreditDashboard
import com.peldalia.qiangke.data.model.AacCreditInfo
import com.peldalia.qiangke.data.model.AacCreditItem
import com.peldalia.qiangke.network.NetworkManager

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * 爱安财二课（第二课堂学分）仓库：总分与各分类条目。
 * 会话沿用登录后共享的 cookie；进入页面前可先 [prewarm] 打开平台首页。
 */
object AacCreditRepository {

    private const val TAG = "QiangKe-Aac"
    private const val BASE = "http://dekt-aufe-edu-cn.vpn2.aufe.edu.cn:8118"

    /**
     * Both methods are invoked on the worker thread, so UI code must switch threads itself before
     * touching views.
     */
    interface SvcCallback<T> {
        fun onLoaded(data: T)
        fun onError(message: String)
    }

    @Volatile
    private var sessionReady = false

    /** 后台打开平台首页，让进入二课页面时会话已就绪。 */
    fun prewarm() {
        Thread {
            try { ensureSession() } catch (e: Exception) { Log.w(TAG, "prewarm: ${e.message}") }
        }.start()
    }

    /**
     * Once a root GET has answered 2xx, this returns true without any request. A non-2xx answer
     * leaves the flag false, so the next caller tries again. No code here ever sets the flag back
     * to false.
     */
    private fun ensureSession(): Boolean {
        if (sessionReady) return true
        val (code, _) = httpGet("$BASE/")
        sessionReady = code in 200..299
        return sessionReady
    }

    fun loadDashboard(callback: SvcCallback<AacCreditDashboard>) {
        Thread {
            try {
                // Each step stops at the first failure and reports a single onError. As a result,
                // onLoaded fires only when the session step and both responses are 2xx.
                if (!ensureSession()) { callback.onError("二课平台登录失败"); return@Thread }
                val (infoCode, infoBody) = httpGet("$BASE/api/credit/info")
                if (infoCode !in 200..299) { callback.onError("二课总分 HTTP $infoCode"); return@Thread }
                val (catCode, catBody) = httpGet("$BASE/api/credit/categories")
                if (catCode !in 200..299) { callback.onError("二课分类 HTTP $catCode"); return@Thread }
                callback.onLoaded(AacCreditDashboard(parseInfo(infoBody), parseCategories(catBody)))
            } catch (e: Exception) {
                Log.e(TAG, "loadDashboard", e)
                callback.onError(e.message ?: "获取二课学分失败")
            }
        }.start()
    }

    /**
     * Missing fields fall back to 0.0, false and an empty string, and the raw body is kept as the
     * last field. A body that is not a JSON object throws, and loadDashboard turns that into
     * onError.
     */
    private fun parseInfo(body: String): AacCreditInfo {
        val o = JSONObject(body)
        return AacCreditInfo(
            o.optDouble("totalScore", 0.0),
            o.optBoolean("isTypeAdopt", false),
            o.optString("typeAdoptResult"),
            body
        )
    }

    private fun parseCategories(body: String): List<AacCreditCategory> {
        val arr = JSONArray(body)
        // Entries that are not objects are dropped instead of failing the whole list. A category
        // without a children array gets an empty item list. For example, an array holding one
        // object and one number yields one category.
        return (0 until arr.length()).mapNotNull { i ->
            val c = arr.optJSONObject(i) ?: return@mapNotNull null
            val items = c.optJSONArray("children") ?: JSONArray()
            AacCreditCategory(
                c.optString("id"),
                c.optString("typeName"),
                c.optDouble("totalScore", 0.0),
                (0 until items.length()).mapNotNull { j ->
                    val it = items.optJSONObject(j) ?: return@mapNotNull null
                    AacCreditItem(it.optString("id"), it.optString("title"), it.optDouble("score", 0.0), it.optString("addTime"))
                }
            )
        }
    }

    /**
     * Returns the status and body without judging the status, leaving the 2xx test to callers. A
     * null body becomes an empty string.
     */
    private fun httpGet(url: String): Pair<Int, String> {
        val req = Request.Builder().url(url).get().build()
        NetworkManager.httpClient.newCall(req).execute().use { resp ->
            return resp.code to (resp.body?.string() ?: "")
        }
    }
}
