/*
 * Handles the body of the available-courses GET page. It passes the body to SemesterCalendar, then
 * logs the page structure (body text, tables, dropdowns and hidden inputs) for diagnosis, and then
 * parses a course list. A non-empty list goes straight to the callback. An empty one is handed to
 * CourseApiRepository.searchAndParse with the same service, label and callback, and that call then
 * owns delivery. The redirect, VPN and final-error signals each end in one onError call.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.network.JwcWebService
import com.peldalia.qiangke.util.SemesterCalendar
import org.jsoup.Jsoup

/**
 * [CourseApiRepository.loadAvailableCourses] 处理GET结果的回调：解析课程列表；若GET无课程表格则 POST 搜索。
 */
internal class AvailableCoursesFallback(
    private val label: String,
    private val callback: CourseApiRepository.CourseListCallback,
    private val svc: JwcWebService,
) : CourseApiRepository.FallbackCallback<String> {
    override fun onSuccess(body: String) {
        Log.d("QiangKe-JWC", "$label GET 页 bodyLen=${body.length}")
        SemesterCalendar.updateFromText(body)
        val doc = Jsoup.parse(body)
        val bodyText = doc.body()?.text() ?: ""
        Log.d("QiangKe-JWC", "$label bodyText 总长度=${bodyText.length}")
        // 打印 bodyText 中 4000 之后的内容
        if (bodyText.length > 4000) {
            // With a bodyText length of 4500, substring(4000, 4500) logs the last 500 characters.
            // minOf keeps the end index inside the text, so substring cannot run out of range.
            Log.d("QiangKe-JWC", "$label bodyText[4000..6000]: ${bodyText.substring(4000, minOf(6000, bodyText.length))}")
        } else {
            Log.d("QiangKe-JWC", "$label bodyText 全文: $bodyText")
        }
        // 检查所有 table 元素
        val tables = doc.select("table")
        Log.d("QiangKe-JWC", "$label 找到 ${tables.size} 个 table")
        // Only the first five tables are logged, each with its row count and the first row's text
        // cut to 150 characters.
        tables.take(5).forEachIndexed { i, t ->
            val rows = t.select("tr").size
            val first = t.select("tr").first()?.text()?.take(150) ?: ""
            Log.d("QiangKe-JWC", "  table#$i rows=$rows firstRow: $first")
        }
        // 检查 select 下拉框
        doc.select("select").forEachIndexed { i, sel ->
            val id = sel.attr("id")
            val opts = sel.select("option")
            // Dropdowns with five or fewer options are skipped, and longer ones log only their
            // first five option values.
            if (opts.size > 5) {
                Log.d("QiangKe-JWC", "  select#$i id=$id first5: ${opts.take(5).joinToString(" | ") { it.attr("value") }}")
            }
        }
        // 打印 planCode 附近的隐藏 input
        val planInput = doc.select("#planCode, input[name=planCode]")
        if (planInput.isNotEmpty()) {
            Log.d("QiangKe-JWC", "  planCode input type=${planInput.attr("type")} value=${planInput.attr("value")}")
        }
        // 检查 planCode/planName 的实际 value
        for (key in listOf("planCode", "planName", "courseCode", "courseName", "courseSequenceCode", "className")) {
            // Each key matches by id or by name attribute. A key with no match is skipped by
            // continue rather than logged as empty.
            val v = doc.select("#$key, input[name=$key]").first()?.attr("value") ?: continue
            Log.d("QiangKe-JWC", "  $key=$v")
        }
        val courses = CourseApiRepository.parseCourseList(body)
        if (courses.isNotEmpty()) {
            Log.d("QiangKe-JWC", "解析到 ${courses.size} 门课程")
            callback.onCoursesLoaded(courses)
            return
        }
        // GET 页无课程 → 尝试 POST 搜索
        Log.d("QiangKe-JWC", "GET 页无课程表格，尝试 POST 搜索...")
        // This path never calls onCoursesLoaded itself; the result is left to searchAndParse.
        CourseApiRepository.searchAndParse(svc, label, callback)
    }

    /**
     * A redirect is reported as an expired login.
     */
    override fun onHttpRedirect() = callback.onError("登录已过期")

    override fun onNeedVPNAuth() = callback.onError("VPN2 认证已失效")

    override fun onFinalError(msg: String) = callback.onError(msg)
}
