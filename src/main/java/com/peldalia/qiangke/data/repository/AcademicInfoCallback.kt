/*
 * Turns the outcome of an academic-info page fetch into one call to onDone. On success the body is
 * merged into info through mergeAcademicInfo; a redirect, a VPN2 prompt or a final error returns
 * info unchanged.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback
import com.peldalia.qiangke.data.repository.CourseApiRepository.mergeAcademicInfo

class AcademicInfoCallback(
    private val onDone: (StudentInfo) -> Unit,
    private val info: StudentInfo
) : FallbackCallback<String> {

    override fun onSuccess(body: String) {
        onDone(mergeAcademicInfo(info, body))
    }

    override fun onHttpRedirect() { onDone(info) }

    override fun onNeedVPNAuth() { onDone(info) }

    /**
     * The failure is only logged, so the caller still receives the info it already had.
     */
    override fun onFinalError(msg: String) {
        Log.w("QiangKe-JWC", "学业信息获取失败: $msg")
        onDone(info)
    }
}
