/*
 * Queries campus-card balance and bill records for one student ID through getJson. getJson appends
 * the query parameters, runs a blocking GET on the shared client and parses the body as a JSON
 * object. Each public method spawns its own thread and answers once through Callback on that
 * thread: onLoaded with the parsed value, or onError with the exception message or a fixed
 * fallback text.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.network.NetworkManager
import java.time.LocalDate
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * 校园卡余额与消费流水（一卡通，按学号查询）。于工作线程执行，结果通过回调返回。
 */
object CardBillRepository {

    private const val TAG = "QiangKe-CardBill"
    private const val YKT_BASE = "http://ykt-aufe-edu-cn-s.vpn2.aufe.edu.cn:8118"

    interface Callback<T> {
        fun onLoaded(data: T)
        fun onError(message: String)
    }

    /** 一条流水：time 以 yyyy-MM-dd 开头；amount 为负表示消费。 */
    data class BillRecord(val time: String, val amount: Double)

    fun loadBalance(studentId: String, callback: Callback<Double>) {
        Thread {
            try {
                val json = getJson("$YKT_BASE/bill/balance", mapOf("account" to studentId))
                // A missing or non-numeric balance throws from getDouble and ends in onError
                // rather than in a default value.
                callback.onLoaded(json.getDouble("balance"))
            } catch (e: Exception) {
                Log.w(TAG, "loadBalance: ${e.message}")
                callback.onError(e.message ?: "查询余额失败")
            }
        }.start()
    }

    /** 取 [from]..[to]（含）之间的流水。 */
    fun loadBills(studentId: String, from: LocalDate, to: LocalDate, callback: Callback<List<BillRecord>>) {
        Thread {
            try {
                // LocalDate.toString gives ISO yyyy-MM-dd, so both bounds are sent in the same
                // form that record times start with.
                val json = getJson(
                    "$YKT_BASE/bill/list",
                    mapOf("account" to studentId, "start" to from.toString(), "end" to to.toString()),
                )
                // A missing records array throws and ends in onError. A record without amount
                // becomes 0.0, and one without time gets an empty string.
                val arr = json.getJSONArray("records")
                val list = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    BillRecord(o.optString("time"), o.optDouble("amount", 0.0))
                }
                callback.onLoaded(list)
            } catch (e: Exception) {
                Log.w(TAG, "loadBills: ${e.message}")
                callback.onError(e.message ?: "查询流水失败")
            }
        }.start()
    }

    /**
     * The body is read inside use before the status check. Any non-2xx code then throws with that
     * code, and a non-JSON body throws from the JSONObject constructor.
     */
    private fun getJson(url: String, query: Map<String, String>): JSONObject {
        val httpUrl = url.toHttpUrl().newBuilder().apply {
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        val req = Request.Builder().url(httpUrl).get().build()
        NetworkManager.httpClient.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("校园卡服务 HTTP ${resp.code}")
            return JSONObject(body)
        }
    }
}
