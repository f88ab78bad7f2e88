/*
 * Handles the curriculum page that is reloaded after a schedule error and feeds it back into
 * fetchScheduleWithRetry. Redirect, VPN and other failures go to onError.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback
import com.peldalia.qiangke.network.JwcWebService
import com.peldalia.qiangke.util.MyTimetableParser

class ScheduleRetryPageCallback(
        private val svc: JwcWebService,
        private val label: String,
        private val onJson: (String, MyTimetableParser.ParseResult) -> Unit,
        private val onError: (String) -> Unit
    ) : FallbackCallback<String> {
        override fun onSuccess(html2: String) {
            // Retry is false here, so a second error message goes to onError instead of looping.
            CourseApiRepository.fetchScheduleWithRetry(svc, label, html2, false, onJson, onError)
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
