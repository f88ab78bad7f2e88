package com.peldalia.qiangke.grab

import android.content.Intent

/** 守护对象：开抢时刻 + 通知标题用标签 + 点通知打开的计划页 */
internal data class GuardTarget(val grabAt: Long, val label: String, val openIntent: Intent)
