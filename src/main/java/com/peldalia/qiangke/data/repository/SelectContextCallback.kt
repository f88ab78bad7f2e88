/*
 * Extracts the submission token and fajhh from the course-selection home page, stores both in
 * CourseApiRepository, then passes them to onReady. A missing value, a redirect, a VPN2 prompt or
 * a final error goes to onError instead, with final errors first passed through
 * normalizeSelectFailure.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback
import com.peldalia.qiangke.data.repository.CourseApiRepository.normalizeSelectFailure

internal class SelectContextCallback(
    private val onError: (String) -> Unit,
    private val onReady: (String, String) -> Unit
) : FallbackCallback<String> {
    override fun onSuccess(body: String) {
        // The tokenValue input is matched with its id either before or after its value attribute.
        val token =
            Regex("""id="tokenValue"[^>]*value="([^"]+)"""").find(body)?.groupValues?.get(1)
                ?: Regex("""value="([^"]+)"[^>]*id="tokenValue"""").find(body)?.groupValues?.get(1)
        // Takes the first run of digits after any "fajhh=" in the page.
        val fajhh =
            Regex("""fajhh=(\d+)""").find(body)?.groupValues?.get(1)
        if (token.isNullOrBlank() || fajhh.isNullOrBlank()) {
            Log.w("QiangKe-JWC", "选课主页解析失败: token=${token ?: "null"} fajhh=${fajhh ?: "null"}")
            onError("未能从选课主页解析提交参数（页面可能已改版）")
            return
        }
        // The values are stored only after both parsed successfully.
        CourseApiRepository.selectToken = token
        CourseApiRepository.selectFajhh = fajhh
        Log.d("QiangKe-JWC", "选课上下文就绪: fajhh=$fajhh token=${token.take(8)}…")
        onReady(token, fajhh)
    }

    override fun onHttpRedirect() {
        onError("登录已过期")
    }

    override fun onNeedVPNAuth() {
        onError("VPN2 认证已失效，请重新登录")
    }

    override fun onFinalError(msg: String) {
        onError(normalizeSelectFailure(msg))
    }
}
