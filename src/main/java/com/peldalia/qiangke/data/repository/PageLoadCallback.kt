/*
 * Wraps a page fetch whose failure is not fatal. A body goes to onBody. A redirect, a VPN2 prompt
 * or a final error delivers the existing info through callback.onInfoLoaded, and only the final
 * error is logged.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback
import com.peldalia.qiangke.data.repository.CourseApiRepository.StudentInfoCallback

class PageLoadCallback(
    private val onBody: (String) -> Unit,
    private val callback: StudentInfoCallback,
    private val info: StudentInfo,
    private val label: String
) : FallbackCallback<String> {

    override fun onSuccess(body: String) = onBody(body)

    override fun onHttpRedirect() {
        callback.onInfoLoaded(info)
    }

    override fun onNeedVPNAuth() {
        callback.onInfoLoaded(info)
    }

    override fun onFinalError(msg: String) {
        Log.w("QiangKe-JWC", "$label 失败: $msg（使用已有信息）")
        callback.onInfoLoaded(info)
    }
}
