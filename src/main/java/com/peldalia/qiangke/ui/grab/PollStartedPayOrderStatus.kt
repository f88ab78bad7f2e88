/*
 * Looks up the status of a pay order that has already been started, through ControlPlaneClient.
 */
package com.peldalia.qiangke.ui.grab

import android.content.Context

import com.peldalia.qiangke.data.remote.ControlPlaneClient
import com.peldalia.qiangke.data.remote.PayOrderResponse
import com.peldalia.qiangke.data.remote.PayOrderStatusResponse

/**
 * The body matches pollPayOrderStatus: only orderNo is read, and a null response comes back
 * unchanged.
 */
internal suspend fun pollStartedPayOrderStatus(
    appCtx: Context,
    order: PayOrderResponse,
): PayOrderStatusResponse? =
    ControlPlaneClient.getPayOrder(appCtx, order.orderNo)
