/*
 * Turns the course-detail GET body into a detail for the callback. On both success and parse
 * failure, it first reports an open state through the optional
 * CourseApiRepository.onOpenStateProbed hook, keyed as jwc_ plus the trimmed code and sequence,
 * and only then calls the callback.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.OpenState

/**
 * [CourseApiRepository.loadCourseDetail] GET 详情结果的回调。
 */
internal class CourseDetailFallback(
    private val label: String,
    private val courseCode: String,
    private val courseSequenceCode: String,
    private val callback: CourseApiRepository.CourseDetailCallback,
) : CourseApiRepository.FallbackCallback<String> {
    override fun onSuccess(body: String) {
        Log.d("QiangKe-JWC", "$label 响应长度=${body.length}")
        // Logs at most the first 1000 characters of the body.
        Log.d("QiangKe-JWC", "$label 前1000: ${body.take(1000)}")
        val detail = CourseApiRepository.parseCourseDetail(body, courseCode)
        // For code "ABC " and sequence " 01", the hook key is jwc_ABC_01 because both parts are
        // trimmed. A detail with a blank schedule but capacity 5 still counts as SCHEDULED.
        if (detail != null) {
            // 有课表或容量 ⇒ 课程已排课(SCHEDULED)；否则 ⇒ 未排课(NOT_SCHEDULED)。
            CourseApiRepository.onOpenStateProbed?.invoke(
                "jwc_${courseCode.trim()}_${courseSequenceCode.trim()}",
                if (detail.rawSchedule.isNotBlank() || detail.capacity > 0)
                    OpenState.SCHEDULED else OpenState.NOT_SCHEDULED,
            )
            callback.onDetailLoaded(detail)
        } else {
            // 解析失败 → 视同该课未排课。
            CourseApiRepository.onOpenStateProbed?.invoke(
                "jwc_${courseCode.trim()}_${courseSequenceCode.trim()}",
                OpenState.NOT_SCHEDULED,
            )
            // Redirect, VPN and final-error signals below never touch the open-state hook; only a
            // body that parses to null does.
            callback.onError("解析课程详情失败")
        }
    }

    override fun onHttpRedirect() = callback.onError("登录已过期")

    override fun onNeedVPNAuth() = callback.onError("VPN2 认证已失效")

    override fun onFinalError(msg: String) = callback.onError(msg)
}
