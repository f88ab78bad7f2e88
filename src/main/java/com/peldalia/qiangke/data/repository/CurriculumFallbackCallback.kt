/*
 * Handles the student-record page step of the student-info lookup. A usable page is parsed into
 * StudentInfo with credits attached and delivered. An unusable page, a redirect or a final error
 * calls fallbackToCurriculumPage with the same four arguments. Only a VPN2 authentication prompt
 * ends the lookup here with an error.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.repository.CourseApiRepository.CreditInfo
import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback
import com.peldalia.qiangke.data.repository.CourseApiRepository.StudentInfoCallback
import com.peldalia.qiangke.data.repository.CourseApiRepository.fallbackToCurriculumPage
import com.peldalia.qiangke.data.repository.CourseApiRepository.parseStudentInfo
import com.peldalia.qiangke.data.repository.CourseApiRepository.withCredits
import com.peldalia.qiangke.network.JwcWebService
import org.jsoup.Jsoup

internal class CurriculumFallbackCallback(
    private val studentId: String,
    private val credits: CreditInfo,
    private val callback: StudentInfoCallback,
    private val svc: JwcWebService
) : FallbackCallback<String> {

    override fun onSuccess(body: String) {
        val bodyText = Jsoup.parse(body).body()?.text()?.take(1000) ?: ""
        Log.d("QiangKe-JWC", "学籍页 bodyText: $bodyText")
        // Credits are attached before the check, so info delivered from either branch carries
        // them.
        val info = parseStudentInfo(body, studentId).withCredits(credits)
        // The page counts as usable if either a name or a major was parsed. Otherwise the
        // curriculum page is tried.
        if (!info.name.isNullOrEmpty() || info.major.isNotEmpty()) {
            Log.d("QiangKe-JWC", "学生(学籍页): ${info.name}, ${info.studentId}, ${info.major}, 年级=${info.grade}")
            callback.onInfoLoaded(info)
        } else {
            fallbackToCurriculumPage(svc, studentId, credits, callback)
        }
    }

    override fun onHttpRedirect() {
        fallbackToCurriculumPage(svc, studentId, credits, callback)
    }

    override fun onNeedVPNAuth() {
        callback.onError("VPN2 认证已失效")
    }

    override fun onFinalError(msg: String) {
        fallbackToCurriculumPage(svc, studentId, credits, callback)
    }
}
