/*
 * Records which notice version the user agreed to, in private shared preferences read through the
 * application context.
 */
package com.peldalia.qiangke.util

import android.content.Context
import android.content.SharedPreferences

object NoticePrefs {
    private const val PREFS = "qiangke_notice"
    private const val KEY_AGREED_VERSION = "agreed_version"
    const val VERSION = 4

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stored value below VERSION, including the default 0, means the user must agree again.
     */
    fun agreed(ctx: Context): Boolean = prefs(ctx).getInt(KEY_AGREED_VERSION, 0) >= VERSION
    fun agree(ctx: Context) {
        prefs(ctx).edit().putInt(KEY_AGREED_VERSION, VERSION).apply()
    }
}
