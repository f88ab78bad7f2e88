/*
 * Checks the status of an existing pay order through ControlPlaneClient.
 */
package com.peldalia.qiangke.ui.grab

import android.content.Context

import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.data.remote.PayOrderResponse
import com.peldalia.qiangke.data.remote.PayOrderStatusResponse

/**
 * Sends only order.orderNo and does one lookup per call, so any repetition is up to the caller.
 */
internal suspend fun pollPayOrderStatus(
    appCtx: Context,
    order: PayOrderResponse,
): PayOrderStatusResponse? =
    ControlPlaneClient.getPayOrder(appCtx, order.orderNo)
