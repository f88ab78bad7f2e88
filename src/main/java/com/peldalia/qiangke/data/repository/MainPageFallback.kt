/*
 * Last-resort handler for the main page body. It logs parts of the HTML, parses courses from it,
 * and delivers either the list or a single error message, making no further request.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import org.jsoup.Jsoup

/**
 * [CourseApiRepository.loadFromMainPage] 主课表页结果的兜底回调。
 */
internal class MainPageFallback(
    private val callback: CourseApiRepository.CourseListCallback,
) : CourseApiRepository.FallbackCallback<String> {
    override fun onSuccess(body: String) {
        Log.d("QiangKe-JWC", "主页HTML前2000字: ${body.take(2000)}")
        val doc = Jsoup.parse(body)
        // A missing body element shows up in the log as the placeholder "(none)" rather than an
        // empty string.
        val bodyText = doc.body()?.text()?.take(1000) ?: "(none)"
        Log.d("QiangKe-JWC", "主页HTML body text前1000: $bodyText")
        val courses = CourseApiRepository.parseMainPageCourses(body)
        if (courses.isNotEmpty()) {
            Log.d("QiangKe-JWC", "从主页解析到 ${courses.size} 门课程")
            callback.onCoursesLoaded(courses)
        } else {
            // Logs the last 500 characters so the tail of a cut-off or unexpected page can be
            // inspected.
            Log.w("QiangKe-JWC", "主页解析失败，HTML尾500: ${body.takeLast(500)}")
            callback.onError("未能解析课程数据，请查看Logcat排查")
        }
    }

    override fun onHttpRedirect() = callback.onError("登录已过期")
    override fun onNeedVPNAuth() = callback.onError("VPN2 认证已失效，请重新登录")
    override fun onFinalError(msg: String) = callback.onError(msg)
}
