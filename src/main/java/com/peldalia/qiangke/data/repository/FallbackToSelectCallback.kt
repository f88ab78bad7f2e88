/*
 * Handles the response of the student info request, parsing the details from the body and
 * attaching the credit info. A non-empty parsed name is reported. An empty name, a redirect or a
 * final error moves on to fallbackToCurriculum with the same student id and credits.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.data.repository.CourseApiRepository.CreditInfo
import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback
import com.peldalia.qiangke.data.repository.CourseApiRepository.StudentInfoCallback
import com.peldalia.qiangke.network.JwcWebService

internal class FallbackToSelectCallback(
        private val studentId: String,
        private val credits: CreditInfo,
        private val callback: StudentInfoCallback,
        private val svc: JwcWebService
    ) : FallbackCallback<String> {
        override fun onSuccess(body: String) {
            val info: StudentInfo = with(CourseApiRepository) {
                parseStudentInfo(body, studentId).withCredits(credits)
            }
            if (info.name.isNotEmpty()) {
                callback.onInfoLoaded(info)
            } else {
                CourseApiRepository.fallbackToCurriculum(svc, studentId, credits, callback)
            }
        }

        override fun onHttpRedirect() {
            CourseApiRepository.fallbackToCurriculum(svc, studentId, credits, callback)
        }

        /**
         * A VPN auth failure is the only case that is reported as an error instead of falling
         * back.
         */
        override fun onNeedVPNAuth() {
            callback.onError("VPN2 认证已失效")
        }

        override fun onFinalError(msg: String) {
            CourseApiRepository.fallbackToCurriculum(svc, studentId, credits, callback)
        }
    }
