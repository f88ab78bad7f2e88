/*
 * Supplies a random per-install UUID that is stored in private SharedPreferences and reused
 * afterwards.
 */
package com.peldalia.qiangke.util

import android.content.Context
import java.util.UUID

object DeviceId {
    private const val PREFS = "qiangke_device"
    private const val KEY   = "device_id"

    /** 首次调用生成并持久化，之后恒定 */
    @Synchronized
    fun get(ctx: Context): String {
        val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = sp.getString(KEY, "")?.trim() ?: ""
        // Synchronized so that two concurrent first calls cannot store different IDs. apply()
        // updates the in-memory value at once.
        if (stored.isNotEmpty()) return stored
        val id = UUID.randomUUID().toString()
        sp.edit().putString(KEY, id).apply()
        return id
    }
}
