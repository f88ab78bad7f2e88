/*
 * Handles the timetable page response. The page text first updates the semester calendar, then the
 * schedule is fetched through fetchScheduleWithRetry with retry enabled. Redirect, VPN and other
 * failures go straight to onError with a message.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback
import com.peldalia.qiangke.network.JwcWebService
import com.peldalia.qiangke.util.MyTimetableParser
import com.peldalia.qiangke.util.SemesterCalendar

class MyTimetableCallback(
        private val svc: JwcWebService,
        private val label: String,
        private val onJson: (String, MyTimetableParser.ParseResult) -> Unit,
        private val onError: (String) -> Unit
    ) : FallbackCallback<String> {
        override fun onSuccess(body: String) {
            // 从页面文本更新学期周历
            SemesterCalendar.updateFromText(body)
            // Passing true allows one refresh of the dynamic path if the schedule request comes
            // back with an error message.
            CourseApiRepository.fetchScheduleWithRetry(svc, label, body, true, onJson, onError)
        }

        override fun onHttpRedirect() {
            onError("登录已过期")
        }

        override fun onNeedVPNAuth() {
            onError("VPN2 认证已失效")
        }

        override fun onFinalError(msg: String) {
            onError(msg)
        }
    }
