/*
 * Opens a pay order for a student through ControlPlaneClient.
 */
package com.peldalia.qiangke.ui.grab

import android.content.Context

import com.peldalia.qiangke.data.remote.ControlPlaneClient

/**
 * Only the activity's payChannel is forwarded; nothing else on the activity is read.
 */
internal suspend fun createPayOrderFor(
    appCtx: Context,
    studentId: String,
    activity: ActivationActivity,
): ControlPlaneClient.PayOrderResult =
    ControlPlaneClient.createPayOrder(appCtx, studentId, activity.payChannel)
