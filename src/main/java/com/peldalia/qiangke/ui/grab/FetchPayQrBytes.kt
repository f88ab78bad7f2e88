/*
 * Fetches the pay QR as raw bytes from ControlPlaneClient; null passes through.
 */
package com.peldalia.qiangke.ui.grab

import android.content.Context

import com.peldalia.qiangke.data.remote.ControlPlaneClient

internal suspend fun fetchPayQrBytes(appCtx: Context): ByteArray? =
    ControlPlaneClient.fetchPayQr(appCtx)
