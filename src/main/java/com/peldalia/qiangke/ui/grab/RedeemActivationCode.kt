/*
 * Redeems an activation code for a student through ControlPlaneClient.
 */
package com.peldalia.qiangke.ui.grab

import android.content.Context

import com.peldalia.qiangke.data.remote.ControlPlaneClient

/**
 * The code and studentId are forwarded as given, with no trimming or checks here.
 */
internal suspend fun redeemActivationCode(
    appCtx: Context,
    code: String,
    studentId: String,
): ControlPlaneClient.RedeemResult =
    ControlPlaneClient.redeem(appCtx, code, studentId)
