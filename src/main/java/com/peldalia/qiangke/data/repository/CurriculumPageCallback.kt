/*
 * Ends the student-info lookup on the curriculum page with no further fallback. A parsed name
 * delivers that info. A page without a name still delivers an empty StudentInfo carrying the
 * credits, not an error. A redirect, a VPN2 prompt or a final error goes to callback.onError.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.data.repository.CourseApiRepository.CreditInfo
import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback
import com.peldalia.qiangke.data.repository.CourseApiRepository.StudentInfoCallback
import com.peldalia.qiangke.data.repository.CourseApiRepository.parseStudentInfo
import com.peldalia.qiangke.data.repository.CourseApiRepository.withCredits

internal class CurriculumPageCallback(
    private val studentId: String,
    private val credits: CreditInfo,
    private val callback: StudentInfoCallback
) : FallbackCallback<String> {

    override fun onSuccess(body: String) {
        val info = parseStudentInfo(body, studentId).withCredits(credits)
        // Only a name counts here; unlike the record-page step, a parsed major alone is not
        // enough.
        if (!info.name.isNullOrEmpty()) {
            Log.d("QiangKe-JWC", "学生(课表页): ${info.name}, ${info.studentId}")
            callback.onInfoLoaded(info)
        } else {
            Log.w("QiangKe-JWC", "未解析到学生信息")
            callback.onInfoLoaded(StudentInfo().withCredits(credits))
        }
    }

    /**
     * A redirect at this step is reported as an expired login.
     */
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
