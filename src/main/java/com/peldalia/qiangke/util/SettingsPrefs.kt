/*
 * Stores the global night-mode choice in the private "qiangke_settings" preferences. When no
 * context is passed, the app context is used.
 */
package com.peldalia.qiangke.util

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import com.peldalia.qiangke.QiangKeApp

/**
 * 应用设置(SharedPreferences)
 * - night_mode: 全局夜间模式 -1=跟随系统 / 1=浅色 / 2=深色
 */
object SettingsPrefs {
    private const val PREFS = "qiangke_settings"
    private const val KEY_NIGHT_MODE = "night_mode"

    /**
     * These are AppCompatDelegate's follow-system, no and yes night-mode values.
     */
    val NIGHT_OPTIONS = intArrayOf(-1, 1, 2)

    private fun prefs(ctx: Context?): SharedPreferences =
        (ctx ?: QiangKeApp.appContext).getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun nightMode(ctx: Context? = null): Int = prefs(ctx).getInt(KEY_NIGHT_MODE, -1)

    fun setNightMode(mode: Int, ctx: Context? = null) {
        // apply() commits to memory at once and writes to disk in the background.
        prefs(ctx).edit().putInt(KEY_NIGHT_MODE, mode).apply()
    }

    /**
     * Any value other than yes or no, including -1, is labelled as following the system.
     */
    fun nightModeLabel(mode: Int): String = when (mode) {
        AppCompatDelegate.MODE_NIGHT_YES -> "深色"
        AppCompatDelegate.MODE_NIGHT_NO -> "浅色"
        else -> "跟随系统"
    }
}
