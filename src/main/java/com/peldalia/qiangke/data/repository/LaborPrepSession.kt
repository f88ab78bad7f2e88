package com.peldalia.qiangke.data.repository

import android.content.Context

// 预备登录会话。
internal suspend fun prepSession(ctx: Context) = LaborGrabExecutor.prepareSession(ctx)
