/*
 * Receives the Retrofit response for one FallbackEntry and routes it. A 302 goes to the
 * FallbackCallback's VPN2 or redirect handler, and a usable 2xx body goes to onSuccess. An empty
 * 2xx body, any other status or a transport failure goes to fallbackCall.tryFallback with a reason
 * string. The entry label appears in every log line and decides whether a VPN2 redirect counts.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCall
import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback
import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackEntry
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 单条入口的响应回调：按状态码分发到 FallbackCallback，失败时尝试下一条入口。
 */
internal class ExecuteEntryCallback<T>(
    private val entry: FallbackEntry<T>,
    private val callback: FallbackCallback<T>,
    private val fallbackCall: FallbackCall<T>
) : Callback<T> {

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val code = response.code()
        val body = response.body()
        Log.d("QiangKe-JWC", "${entry.label} 响应: HTTP $code, bodyLen=${body?.toString()?.length ?: 0}")

        // A missing Location header becomes an empty string, so the contains check below is simply
        // false.
        val location = response.raw().header("Location") ?: ""
        // Order matters: a 302 to the VPN2 host is checked before other 302s. Entries whose label
        // contains VPN2 skip that check and reach onHttpRedirect.
        when {
            // 被重定向到 VPN2 认证页 → 需要 VPN2 认证
            code == 302 && location.contains("vpn2.aufe.edu.cn") && !entry.label.contains("VPN2") -> {
                Log.w("QiangKe-JWC", "请求被重定向到 VPN2 认证页: $location")
                callback.onNeedVPNAuth()
            }
            // 其他 302 → 交给调用方按登录过期处理
            code == 302 -> {
                Log.w("QiangKe-JWC", "${entry.label} 302 → $location")
                callback.onHttpRedirect()
            }
            code in 200..299 && body != null && (body !is String || body.isNotEmpty()) -> {
                Log.d("QiangKe-JWC", "${entry.label} body前800: ${body.toString().take(800)}")
                callback.onSuccess(body)
            }
            // A 2xx with a null body, or with an empty String body, is passed on like a failed
            // status. Non-String bodies only need to be non-null.
            code in 200..299 -> {
                Log.w("QiangKe-JWC", "${entry.label} 200 但 body 为空！")
                fallbackCall.tryFallback("HTTP $code", callback)
            }
            else -> {
                fallbackCall.tryFallback("HTTP $code", callback)
            }
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        Log.w("QiangKe-JWC", "${entry.label}失败: ${t.message}")
        // A Throwable without a message is reported as "unknown".
        fallbackCall.tryFallback(t.message ?: "unknown", callback)
    }
}
