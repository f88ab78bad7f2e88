/*
 * Handles the response to the queue submission. A response body or a redirect starts
 * verifySelectResult at attempt 1, because neither proves the class was selected. Lost VPN2
 * authentication and final errors go straight to onFailed.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.Course

// 选课等待步骤的 FallbackCallback。
// onSuccess：提交的响应仅是"加入选课队列"的反馈，代表"已提交"而非"已选中"，
//   统一交 verifySelectResult 回查确认；确认选中才回调成功，否则按失败处理。
// onHttpRedirect：302 也不单凭重定向判定结果，同样回查确认。
// onFinalError：提交失败/网络异常 → 归一化后返回，不额外回查。
class WaitingForStepCallback (val course:Course, val callback:CourseApiRepository.SelectCallback) :CourseApiRepository.FallbackCallback<String>{
    override fun onSuccess(body: String) {
        // Only the first 300 characters of the body are logged, which keeps the log line bounded.
        Log.d("QiangKe-JWC", "选课队列页响应: ${body.take(300)}")
        // 提交已到"加入队列"的反馈而非最终结果 → 回查课表确认是否真正选中
        CourseApiRepository.verifySelectResult(course, 1, callback)
    }

    override fun onHttpRedirect() {
        Log.d("QiangKe-JWC", "选课队列页 302 跳转，回查确认结果")
        // 重定向不直接判定结果 → 回查确认
        CourseApiRepository.verifySelectResult(course, 1, callback)
    }

    override fun onNeedVPNAuth() {
        callback.onFailed(course.id, "VPN2 认证已失效，请重新登录")
    }

    override fun onFinalError(msg: String) {
        callback.onFailed(course.id, CourseApiRepository.normalizeSelectFailure(msg))
    }
}
