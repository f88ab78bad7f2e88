/*
 * Asks ControlPlaneClient for a pay preview for one student.
 */
package com.peldalia.qiangke.ui.grab

import android.content.Context

import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.data.remote.PayPreviewResponse

/**
 * The nullable response is handed back unchanged, so callers handle null.
 */
internal suspend fun fetchPayPreview(
    appCtx: Context,
    studentId: String,
): PayPreviewResponse? =
    ControlPlaneClient.payPreview(appCtx, studentId)
