/*
 * Turns the callback-based applyJoin call for one plan item's activityId into a suspend call, and
 * whichever callback fires resumes the waiting coroutine.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.LaborActionResult
import com.peldalia.qiangke.data.model.LaborPlanItem

import kotlinx.coroutines.suspendCancellableCoroutine

// suspend 版申请参加：applyJoin 回调转协程；出错时返回失败结果而不抛异常。
internal suspend fun applyJoinAndAwait(it: LaborPlanItem): LaborActionResult =
    suspendCancellableCoroutine { cont ->
        LaborClubRepository.applyJoin(it.activityId, object : LaborClubRepository.SvcCallback<LaborActionResult> {
            // The empty onCancellation lambda means that if the caller was already cancelled, the
            // loaded result is dropped.
            override fun onLoaded(data: LaborActionResult) { cont.resume(data) {} }
            override fun onError(message: String) { cont.resume(LaborActionResult(false, message)) {} }
        })
    }
