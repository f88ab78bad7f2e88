/*
 * Reads the required total credits from an instruction plan response and passes them to onDone,
 * with 0.0 on any failure.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log

import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback

class InstructionPlanCreditsCallback(
        private val studentId: String,
        private val onDone: (Double) -> Unit
    ) : FallbackCallback<String> {
        override fun onSuccess(body2: String) {
            // Matches xqzxf with its number quoted or not. For example, "xqzxf":"160.5" gives
            // 160.5, while no match or an unparsable number gives 0.0.
            val m = Regex(""""xqzxf"\s*:\s*"?([\d.]+)"?""").find(body2)
            val required = m?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
            Log.d("QiangKe-JWC", "官方要求总学分(xqzxf)=$required")
            // Only a positive value is cached, paired with the student id.
            if (required > 0.0) CourseApiRepository.cachedRequired = studentId to required
            onDone(required)
        }

        override fun onHttpRedirect() {
            onDone(0.0)
        }

        override fun onNeedVPNAuth() {
            onDone(0.0)
        }

        override fun onFinalError(msg: String) {
            Log.w("QiangKe-JWC", "教学计划汇总失败: $msg")
            onDone(0.0)
        }
    }
