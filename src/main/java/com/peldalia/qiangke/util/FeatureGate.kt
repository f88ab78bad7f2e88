package com.peldalia.qiangke.util

import android.content.Context
import android.widget.Toast
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.ui.gate.BlockedDialog

/**
 * 功能守卫 —— 敏感操作执行前先卡云端开关。
 * 关着：弹 [BlockedDialog] 并吞掉回调；开着：直接执行。
 */
object FeatureGate {

    /**
     * 敏感操作守卫：flag 存在=该功能已关 → 弹门卡吞掉回调；缺省=开 → 直接执行。
     * @param ctx Activity；@param key 功能开关 key
     * @param action 功能实际动作
     * @return true 可继续操作，false 已被拦
     */
    fun require(ctx: Context, key: String, action: () -> Unit): Boolean {
        val state = ConfigRepository.flagOf(ctx, key)
        // Any non-null flag value blocks the action, whatever its content. The value is passed on
        // to the dialog.
        if (state != null) {
            val msg = ConfigRepository.flagClosedMessage(ctx, key)
                ?: "当前版本此功能维护中，工程师正在抢修"
            val shown = BlockedDialog.show(ctx, msg, state)
            // When show returns null, a toast still tells the user why the action was skipped.
            if (shown == null) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            return false
        }
        // The action runs synchronously, and only when no flag is set.
        action()
        return true
    }
}
