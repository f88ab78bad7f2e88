/*
 * Handles the instruction plan page as the first of two steps toward the required total credits.
 * It pulls a callback token and a plan number from the page, posts them to the detail callback
 * path, and hands onDone to InstructionPlanCreditsCallback for the second step. Each failure here
 * calls onDone(0.0), so the caller still gets a value.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log

import com.peldalia.qiangke.data.repository.CourseApiRepository.FallbackCallback
import com.peldalia.qiangke.network.JwcWebService

class RequiredCreditsCallback(
        private val onDone: (Double) -> Unit,
        private val svc: JwcWebService,
        private val studentId: String
    ) : FallbackCallback<String> {
        override fun onSuccess(body: String) {
            // 从教学计划页解析 callback 与 fajhh
            val callback =
                Regex("""instructionPlanQuery/([A-Za-z0-9]+)/detail/callback""").find(body)
                    ?.groupValues?.get(1)
            val fajhh =
                Regex("""instructionPlanQuery\("(\d+)"\)""").find(body)?.groupValues?.get(1)
            // Both values are needed to build the second request. If either regex misses, that
            // request is not sent.
            if (callback == null || fajhh == null) {
                Log.w("QiangKe-JWC", "教学计划页缺少 callback/fajhh，跳过官方要求总学分")
                onDone(0.0)
                return
            }
            val path = "student/integratedQuery/instructionPlanQuery/$callback/detail/callback"
            CourseApiRepository.doCall(svc.postInstructionPlanCallback(path, fajhh), "教学计划汇总").execute(
                InstructionPlanCreditsCallback(
                    studentId,
                    onDone
                )
            )
        }

        override fun onHttpRedirect() {
            onDone(0.0)
        }

        override fun onNeedVPNAuth() {
            onDone(0.0)
        }

        override fun onFinalError(msg: String) {
            Log.w("QiangKe-JWC", "教学计划页失败: $msg")
            onDone(0.0)
        }
    }
