/*
 * Checks a schedule JSON response for a server error message and either passes the body and its
 * parsed result to onJson or handles the error. With retry set, an error message triggers one
 * reload of the calendar curriculum page. That response goes to ScheduleRetryPageCallback and then
 * back into fetchScheduleWithRetry with retry off, so the refresh happens at most once per chain.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log

import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback
import com.peldalia.qiangke.network.JwcWebService
import com.peldalia.qiangke.util.MyTimetableParser

class ScheduleRetryCallback(
        private val retry: Boolean,
        private val label: String,
        private val svc: JwcWebService,
        private val onError: (String) -> Unit,
        private val onJson: (String, MyTimetableParser.ParseResult) -> Unit
    ) : FallbackCallback<String> {
        override fun onSuccess(body: String) {
            val platform = MyTimetableParser.parseScheduleJson(body)
            val msg = platform.errorMessage
            if (!msg.isNullOrEmpty()) {
                // 服务器返回错误消息时，刷新动态路径重试一次
                if (retry) {
                    Log.w("QiangKe-JWC", "$label errorMessage=$msg → 刷新动态路径")
                    CourseApiRepository.doCall(
                        svc.getCalendarSemesterCurriculumPage(),
                        "${label}刷新"
                    ).execute(ScheduleRetryPageCallback(svc, label, onJson, onError))
                } else {
                    // With retry off, the server's error message itself is reported.
                    onError(msg)
                }
                return
            }
            onJson(body, platform)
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
