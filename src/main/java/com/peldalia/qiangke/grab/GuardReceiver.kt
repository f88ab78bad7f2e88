/*
 * Forwards the guard alarm to GuardService.ensure with the receiving context, ignoring the
 * intent's action and extras.
 */
package com.peldalia.qiangke.grab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 守护前置闹钟到点（开抢前 [GuardService.GUARD_LEAD_MS]）：按当前布阵拉起守护服务。 */
class GuardReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        GuardService.ensure(context)
    }
}
