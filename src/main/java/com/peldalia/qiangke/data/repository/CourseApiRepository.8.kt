package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.CategoryCredit
import com.peldalia.qiangke.data.model.MyCourse
import com.peldalia.qiangke.data.model.PlanCourse
import com.peldalia.qiangke.data.model.StudentInfo
import retrofit2.Call

class CourseApiRepository {

    /** fallback 条目：call + 标签 */
    private class FallbackEntry<T>(val call: Call<T>, val label: String)

    /** Fluent 链式构建 1 级 fallback */
    private class FallbackCall<T>(
        private val primary: FallbackEntry<T>,
        private var fallback: FallbackEntry<T>? = null
    ) {
        /**
         * This replaces any earlier fallback, so only the last one is kept.
         */
        fun fallback(call: Call<T>, label: String): FallbackCall<T> {
            fallback = FallbackEntry(call, label)
            return this
        }

        fun execute(callback: FallbackCallback<T>) {
            executeEntry(primary, callback)
        }

        private fun executeEntry(entry: FallbackEntry<T>, callback: FallbackCallback<T>) {
            Log.d("QiangKe-JWC", "请求: ${entry.label}")

            entry.call.enqueue(object : retrofit2.Callback<T> {
                override fun onResponse(call: retrofit2.Call<T>, response: retrofit2.Response<T>) {
                    // Codes 301–303 and 0 count as a redirect to the login page. With a fallback
                    // set this retries there; otherwise the caller gets onHttpRedirect rather than
                    // an error message.
                    if (response.code() in 301..303 || response.code() == 0) {
                        Log.d("QiangKe-JWC", "${entry.label} 重定向 → 尝试 fallback 或报错")
                        if (fallback != null) tryFallback("${entry.label}: 重定向到登录页", callback)
                        else callback.onHttpRedirect()
                        return
                    }

                    val rawBody = response.body()
                    if (response.isSuccessful && rawBody != null) {
                        // A 2xx reply can still be a refusal. An ApiResponse with success false
                        // and "VPN" in its message goes to onNeedVPNAuth and does not try the
                        // fallback.
                        if (rawBody is com.peldalia.qiangke.data.model.ApiResponse<*> &&
                            !rawBody.success && rawBody.message?.contains("VPN") == true) {
                            Log.e("QiangKe-JWC", "${entry.label}: 需要 VPN 认证")
                            callback.onNeedVPNAuth(); return
                        }
                        Log.d("QiangKe-JWC", "✅ ${entry.label} 请求成功")
                        @Suppress("UNCHECKED_CAST")
                        callback.onSuccess(rawBody as T)
                        return
                    }

                    // Retrofit gives a null body() for non-2xx replies, so this is often empty and
                    // falls through to tryFallback.
                    val body = rawBody?.toString() ?: ""
                    if (body.contains("VPN认证") || body.contains("VPN系统")) {
                        Log.e("QiangKe-JWC", "${entry.label}: 检测到 VPN 状态码")
                        callback.onNeedVPNAuth()
                    } else {
                        tryFallback("${entry.label}: HTTP ${response.code()}", callback)
                    }
                }

                override fun onFailure(call: retrofit2.Call<T>, t: Throwable) {
                    // A throwable with no message becomes "connection failed". That text does not
                    // contain "failed to connect", so it reaches onFinalError unchanged.
                    tryFallback("${entry.label}: ${t.message ?: "connection failed"}", callback)
                }
            })
        }

        // 有 fallback 则改走 fallback，否则把原因作为最终错误交给回调
        internal fun tryFallback(reason: String, callback: FallbackCallback<T>) {
            if (fallback != null) {
                Log.d("QiangKe-JWC", "$reason → 尝试 VPN2 fallback")
                executeEntry(fallback!!, callback)
            } else {
                // Only reasons containing "failed to connect" become the campus-network hint;
                // every other reason is passed through as built.
                callback.onFinalError(
                    if (reason.contains("failed to connect")) "教务系统内网不可达，请连接校园网后重试"
                    else reason
                )
            }
        }
    }

    private interface FallbackCallback<T> {
        fun onSuccess(body: T)
        fun onHttpRedirect()
        fun onNeedVPNAuth()
        fun onFinalError(msg: String)
    }

    interface MyTimetableCallback {
        fun onLoaded(courses: List<MyCourse>)
        fun onError(message: String)
    }

    interface SelectCallback {
        fun onSuccess(courseId: String, message: String)
        fun onFailed(courseId: String, reason: String)
    }

    interface StudentInfoCallback {
        fun onInfoLoaded(info: StudentInfo)
        fun onError(message: String)
    }

    // ==================== Internal data holders ====================

    private data class CreditInfo(
        val completed: Double = 0.0,
        val target: Double = 0.0,
        val minCredits: Double = 0.0,
        val requiredCredits: Double = 0.0,
        val planName: String = "",
        val totalCourses: Int = 0,
        val passedCourses: Int = 0,
        val groupCompleted: Int = 0,
        val groupTotal: Int = 0,
        val planCourses: List<PlanCourse> = emptyList(),
        val categoryCredits: List<CategoryCredit> = emptyList(),
        val hasData: Boolean = false
    )

    private class PoolProbe(
        val dealType: String?,
        val poolName: String,
        val kyl: Int?,
        val poolUsable: Boolean
    )


    // ==================== 候补池探测 ====================

    enum class PoolAvailability { OPEN, NO_SEATS, ABSENT, UNKNOWN }

    data class PoolProbeResult(
        val availability: PoolAvailability,
        val remaining: Int?,
        val poolName: String
    )

    private class PoolPayload(val recognized: Boolean, val entries: List<PoolEntry>)
    private class PoolEntry(val kch: String, val kxh: String, val kyl: Int?, val term: String)

}
