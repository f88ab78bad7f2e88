/*
 * Takes the token and fajhh from an earlier step, probes the pool's dealType through
 * resolveDealType, and continues the submission in SubmitPoolProbeHandler.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.Course

internal class SubmitTokenHandler (private val course:Course, private val callback:CourseApiRepository.SelectCallback, private val allowRefresh:Boolean) :(String,String)->Unit{
    override operator fun invoke(token: String, fajhh: String) {
        // 先查选课池 dealType，再按池提交
        CourseApiRepository.resolveDealType(course, SubmitPoolProbeHandler(course, callback, fajhh, token, allowRefresh))
    }
}
