/*
 * Handles the study-plan GET body for student info. It updates SemesterCalendar, parses credits
 * and basic info, and applies the required credits cached for this student ID. When a name is
 * found, it delivers that info at once, then starts follow-ups for required credits and college,
 * each of which may call onInfoLoaded again. A missing name, a redirect or a final error hands off
 * to fallbackToSelect; only lost VPN auth ends in onError.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.network.JwcWebService
import com.peldalia.qiangke.util.SemesterCalendar

/**
 * [CourseApiRepository.loadStudentInfo] GET 方案结果的回调：解析基本信息+学分，必要时补全要求学分与学院。
 */
internal class StudentInfoFallback(
    private val studentId: String,
    private val callback: CourseApiRepository.StudentInfoCallback,
    private val svc: JwcWebService,
) : CourseApiRepository.FallbackCallback<String> {
    override fun onSuccess(body: String) {
        SemesterCalendar.updateFromText(body)
        val credit = CourseApiRepository.parseCreditProgress(body)
        // 官方要求学分：取缓存值（须同学号）。
        val required = CourseApiRepository.cachedRequired
            ?.takeIf { it.first == studentId }?.second ?: 0.0
        val baseInfo = with(CourseApiRepository) {
            parseStudentInfo(body, studentId).withCredits(credit.copy(requiredCredits = required))
        }
        Log.d("QiangKe-JWC", "学生(方案页): ${baseInfo.name}, ${baseInfo.studentId}, ${baseInfo.major}, 年级=${baseInfo.grade}, 学院=${baseInfo.college}, 学分同步=${credit.hasData}(已获${credit.completed}/官方要求$required)")
        if (baseInfo.name.isNotEmpty()) {
            callback.onInfoLoaded(baseInfo) // 先展示基础信息+学分，快
            // 官方要求学分单独补拉，与缓存不一致时再更新。
            CourseApiRepository.fetchRequiredCredits(svc, studentId) { actual ->
                if (actual > 0 && actual != required) {
                    // With 150.0 cached and 160.0 fetched, the info is redelivered with 160.0. A
                    // fetched 0 or 150.0 sends nothing more.
                    callback.onInfoLoaded(with(CourseApiRepository) { baseInfo.withCredits(credit.copy(requiredCredits = actual)) })
                }
            }
            // 补全结果可能晚于要求学分到达：交付时带上最新的要求学分，免得盖掉已更正的值。
            val latest = object : CourseApiRepository.StudentInfoCallback by callback {
                // Reads cachedRequired when the info is delivered, falling back to the value
                // captured at the start. All other callback methods delegate to callback.
                override fun onInfoLoaded(info: StudentInfo) = callback.onInfoLoaded(with(CourseApiRepository) {
                    info.withCredits(credit.copy(requiredCredits = cachedRequired?.takeIf { it.first == studentId }?.second ?: required))
                })
            }
            // 再补全学院：enrichAcademicInfo 未得到学院时改用 enrichCollegeFromInfoPage。
            CourseApiRepository.enrichAcademicInfo(svc, baseInfo) { info ->
                if (info.college.isNotEmpty()) {
                    latest.onInfoLoaded(info)
                } else {
                    // 未得到学院 → 从个人信息页解析学院。
                    CourseApiRepository.enrichCollegeFromInfoPage(svc, body, info, latest)
                }
            }
        } else {
            // A blank name sends the parsed credits, with required credits applied, to
            // fallbackToSelect instead of delivering them.
            CourseApiRepository.fallbackToSelect(svc, studentId, credit.copy(requiredCredits = required), callback)
        }
    }

    /**
     * Redirect and final error both fall back with a default CreditInfo, since no credits were
     * parsed.
     */
    override fun onHttpRedirect() =
        CourseApiRepository.fallbackToSelect(svc, studentId, CourseApiRepository.CreditInfo(), callback)

    override fun onNeedVPNAuth() = callback.onError("VPN2 认证已失效")

    override fun onFinalError(msg: String) =
        CourseApiRepository.fallbackToSelect(svc, studentId, CourseApiRepository.CreditInfo(), callback)
}
