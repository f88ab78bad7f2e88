/*
 * Rejects or sends a course submission once its selection pool has been probed. A no-seats marker,
 * a usable pool without a dealType, or a missing dealType each end in onFailed. Where the open
 * state is known, onOpenStateProbed reports POOL_OPEN or POOL_ABSENT. Otherwise the form is built
 * from the course name, the course code, kxhOf, fajhh and dealType, with the token added. The VPN2
 * or intranet service is chosen from NetworkManager, and SubmitFallbackCallback handles the
 * response.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.OpenState
import com.peldalia.qiangke.network.NetworkManager

/**
 * 查出选课池 dealType 后：提交。
 * 余量为 0 → 标 POOL_OPEN 并报失败，不提交；
 * 池可用但确无此教学班 → 标 POOL_ABSENT 并拦截；
 * dealType 取不到 → 不裸提交，直接报失败。
 */
internal class SubmitPoolProbeHandler (private val course:Course, private val callback:CourseApiRepository.SelectCallback, private val fajhh:String, private val token:String, private val allowRefresh:Boolean) :(CourseApiRepository.PoolProbe)->Unit{
    override operator fun invoke(probe: CourseApiRepository.PoolProbe) {
        // The no-seats marker arrives in the dealType slot, so it must be tested before the null
        // checks below.
        if (probe.dealType == "__NO_SEATS__") {
            CourseApiRepository.onOpenStateProbed?.invoke(course.id, OpenState.POOL_OPEN)
            callback.onFailed(course.id, "教务选课池显示该教学班余量为 0，未提交选课")
            return
        }
        // This check must come before the plain null check. A usable pool that lacks the class is
        // reported as POOL_ABSENT, while a null dealType from an unusable pool gets no open-state
        // report.
        if (probe.dealType == null && probe.poolUsable) {
            CourseApiRepository.onOpenStateProbed?.invoke(course.id, OpenState.POOL_ABSENT)
            Log.w("QiangKe-JWC", "池可用但无此教学班，拦截提交: ${course.courseCode}@${CourseApiRepository.kxhOf(course)}")
            callback.onFailed(course.id, "教务选课池查不到此教学班（本学期可能未开课，或未开放选课/仅限辅修修读），已取消提交")
            return
        }
        if (probe.dealType == null) {
            // dealType 取不到：可能选课系统未开放/池未展开 → 不裸提交，直接报失败
            callback.onFailed(course.id, "未能查询教务选课池（选课系统可能未开放或网络异常），已取消提交，请稍后重试")
            return
        }
        val dealType = probe.dealType ?: run {
            callback.onFailed(course.id, "未能确定选课池类型，已取消提交，请稍后重试")
            return
        }
        // 池可见 → 标记为已开放
        CourseApiRepository.onOpenStateProbed?.invoke(course.id, OpenState.POOL_OPEN)
        val kcdm = course.courseCode
        val jxb = CourseApiRepository.kxhOf(course)
        val formParams = CourseApiRepository.buildSelectFormParams(course.name, kcdm, jxb, fajhh, dealType)
        // SubmitFallbackCallback receives formParams rather than submitParams, so the token and
        // inputCode are not passed to it.
        val submitParams = formParams + mapOf("inputCode" to "", "tokenValue" to token)
        val useVPN2 = NetworkManager.isVPN2Active
        Log.d("QiangKe-JWC", "提交选课: $kcdm@$jxb dealType=$dealType 池=${probe.poolName} fajhh=$fajhh (VPN2=$useVPN2)")
        val service = if (useVPN2) NetworkManager.jwcServiceFallback else NetworkManager.jwcService
        val channelLabel = if (useVPN2) "VPN2选课" else "内网选课"
        CourseApiRepository.doCall(service.submitCourse(submitParams), channelLabel)
            .execute(SubmitFallbackCallback(course, formParams, allowRefresh, callback))
    }
}
