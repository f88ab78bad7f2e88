/*
 * Combines the cached remote unlock record with locally stored unlock state into one
 * UnlockPrefs.State. stateOf gathers the remote record, the local state and remote freshness, then
 * merge picks which source wins.
 */
package com.peldalia.qiangke.util

import android.content.Context

import com.peldalia.qiangke.data.remote.ConfigRepository

/**
 * 统一解锁状态源 — 混合策略：
 * - 远程配置新鲜（[ConfigRepository.hasFreshRemote]）且远程已知该生 → 以远程为准；
 *   未解锁但带 expiry 视为已过期
 * - 否则远程已解锁 → 采用远程解锁
 * - 其余情况回退本地 [UnlockPrefs]
 */
object UnlockAccess {

    /** 完整解锁状态 — 让 UI 能区分"已过期 vs 从未解锁"。 */
    fun stateOf(ctx: Context, studentId: String): UnlockPrefs.State =
        merge(
            ConfigRepository.grabUnlockFrom(ConfigRepository.cached(ctx)),
            UnlockPrefs.stateOf(ctx, studentId),
            ConfigRepository.hasFreshRemote(ctx),
        )

    /** 等价于 `stateOf(...).unlocked`。 */
    fun isUnlocked(ctx: Context, studentId: String): Boolean = stateOf(ctx, studentId).unlocked

    /** 纯合并逻辑，无 Android 依赖。 */
    internal fun merge(
        remote: ConfigRepository.RemoteUnlock,
        local: UnlockPrefs.State,
        remoteFresh: Boolean,
    ): UnlockPrefs.State {
        // A fresh remote that knows the student overrides local even when it says locked; locked
        // with an expiry becomes expired, locked without one reads as never unlocked.
        if (remoteFresh && remote.known) {
            return UnlockPrefs.State(
                unlocked = remote.unlocked,
                insider = remote.insider,
                expiry = remote.expiry,
                expired = !remote.unlocked && remote.expiry != null,
            )
        }
        // A stale remote can still grant an unlock but never revoke the local one; expired stays
        // false on this path.
        if (remote.unlocked) {
            return UnlockPrefs.State(unlocked = true, insider = remote.insider, expiry = remote.expiry)
        }
        return local
    }
}
