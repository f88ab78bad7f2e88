/*
 * Routes the outcome of a course submit request. A response body goes to
 * CourseApiRepository.handleSelectResponse with the same course, form and refresh flag. A
 * redirect, a VPN login demand or a final error each end in one onFailed with the course id and a
 * fixed reason.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.Course

/**
 * 选课提交请求的回调：回包交给 [CourseApiRepository.handleSelectResponse] 判定（成功后进队列并回查），
 * 重定向、VPN 认证与网络错误直接按失败回调。
 */
internal class SubmitFallbackCallback(
    private val course: Course,
    private val formParams: Map<String, String>,
    private val allowRefresh: Boolean,
    private val callback: CourseApiRepository.SelectCallback
) : CourseApiRepository.FallbackCallback<String> {
    override fun onSuccess(body: String) {
        CourseApiRepository.handleSelectResponse(body, course, formParams, allowRefresh, callback)
    }
    override fun onHttpRedirect() {
        callback.onFailed(course.id, "提交被重定向")
    }
    override fun onNeedVPNAuth() {
        callback.onFailed(course.id, "提交需要VPN认证")
    }
    override fun onFinalError(msg: String) {
        callback.onFailed(course.id, "提交异常：${msg}")
    }
}
