/*
 * Handles one page of a paged course search response, merging its courses into a shared map keyed
 * by course id and deciding whether to request the next page. Page 1 is reported through
 * onCoursesLoaded, and later pages through onCoursesUpdated with the whole accumulated list. The
 * stop paths end in finishCourseSearch or finishOrError. The same accumulated map is handed to
 * each next page's request, so it carries state across pages.
 */
package com.peldalia.qiangke.data.repository

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.repository.CourseApiRepository.CourseListCallback
import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback
import com.peldalia.qiangke.network.JwcWebService

class CoursePagesCallback(
        private val label: String,
        private val pageNum: Int,
        private val callback: CourseListCallback,
        private val accumulated: LinkedHashMap<String, Course>,
        private val svc: JwcWebService
    ) : FallbackCallback<String> {
        override fun onSuccess(body: String) {
            Log.d("QiangKe-JWC", "$label 搜索 p$pageNum 响应长度=${body.length}")
            val pageCourses = CourseApiRepository.parseJsonCourseList(body)
            if (pageCourses.isEmpty()) {
                // Only page 1 falls back to HTML parsing. A non-empty HTML result is reported on
                // its own, and the search ends without finishCourseSearch.
                if (pageNum == 1) {
                    val html = CourseApiRepository.parseCourseList(body)
                    if (html.isNotEmpty()) {
                        Log.d("QiangKe-JWC", "从 HTML 解析到 ${html.size} 门课程")
                        callback.onCoursesLoaded(html)
                        return
                    }
                }
                Log.w("QiangKe-JWC", "$label 搜索 p$pageNum 无数据，停止分页（已拉 ${accumulated.size} 门）")
                CourseApiRepository.finishCourseSearch(svc, label, accumulated.values.toList(), callback)
                return
            }
            var added = 0
            for (c in pageCourses) {
                // put returns null only for an id not yet in the map, so a page of 100 ids that
                // were all seen before gives added 0.
                if (accumulated.put(c.id, c) == null) added++
            }
            Log.d(
                "QiangKe-JWC",
                "$label 搜索 p$pageNum 解析 ${pageCourses.size} 门，累计 ${accumulated.size} 门（新增 $added）"
            )
            if (pageNum == 1) callback.onCoursesLoaded(pageCourses)
            else if (added > 0) callback.onCoursesUpdated(accumulated.values.toList())
            // 满一页(100)且本页新增>0，继续翻下一页
            val filledPage = pageCourses.size >= 100
            // For example, 100 courses with 3 new ones goes on to the next page. 99 courses, or
            // 100 that were all seen before, stops and finishes with the map so far.
            if (!filledPage || added == 0) {
                CourseApiRepository.finishCourseSearch(svc, label, accumulated.values.toList(), callback)
                return
            }
            // The next page is requested 300 ms later on the main looper.
            Handler(Looper.getMainLooper()).postDelayed({
                CourseApiRepository.fetchCoursePages(svc, label, pageNum + 1, accumulated, callback)
            }, 300L)
        }

        /**
         * Redirect and VPN failures go through finishOrError together with what has been
         * accumulated so far.
         */
        override fun onHttpRedirect() {
            CourseApiRepository.finishOrError("登录已过期", svc, label, accumulated, callback)
        }

        override fun onNeedVPNAuth() {
            CourseApiRepository.finishOrError("VPN2 认证已失效", svc, label, accumulated, callback)
        }

        override fun onFinalError(msg: String) {
            CourseApiRepository.finishOrError(msg, svc, label, accumulated, callback)
        }
    }
