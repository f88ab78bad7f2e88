/*
 * Parses the class-time and classroom response into a course detail for the callback. A null
 * parse, a redirect, lost VPN auth or a final error each produce exactly one onError call.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log

/** [CourseApiRepository.loadSectionAndTime] 上课时间/教室结果的回调。 */
internal class SectionAndTimeFallback(
    private val methodLabel: String,
    private val callback: CourseApiRepository.CourseDetailCallback,
) : CourseApiRepository.FallbackCallback<String> {
    override fun onSuccess(body: String) {
        Log.d("QiangKe-JWC", "$methodLabel 响应长度=${body.length}")
        // Logs only the first 2000 characters.
        Log.d("QiangKe-JWC", "$methodLabel 前2000: ${body.take(2000)}")
        val detail = CourseApiRepository.parseSectionAndTimeHtml(body)
        if (detail != null) {
            callback.onDetailLoaded(detail)
        } else {
            callback.onError("解析上课时间/教室失败")
        }
    }

    override fun onHttpRedirect() {
        callback.onError("登录已过期")
    }

    override fun onNeedVPNAuth() {
        callback.onError("VPN2 认证已失效")
    }

    override fun onFinalError(msg: String) {
        callback.onError(msg)
    }
}
