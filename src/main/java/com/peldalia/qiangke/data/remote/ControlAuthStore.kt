/*
 * Keeps the control-plane access token, refresh token and student id in one private
 * SharedPreferences file, written together by save and removed together by clear; each getter
 * returns an empty string when nothing is stored.
 */
package com.peldalia.qiangke.data.remote

import android.content.Context
import android.content.SharedPreferences

/**
 * 自建控制面 access/refresh token 与学号的本地存储（普通 SharedPreferences）。
 */
object ControlAuthStore {
    private const val PREFS = "qiangke_control_auth"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_STUDENT = "student_id"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The three values go into one edit, replacing any previous set as a unit.
     */
    fun save(ctx: Context, access: String, refresh: String, studentId: String) {
        prefs(ctx).edit()
            .putString(KEY_ACCESS, access)
            .putString(KEY_REFRESH, refresh)
            .putString(KEY_STUDENT, studentId)
            .apply()
    }

    fun accessToken(ctx: Context): String = prefs(ctx).getString(KEY_ACCESS, "") ?: ""
    fun refreshToken(ctx: Context): String = prefs(ctx).getString(KEY_REFRESH, "") ?: ""
    fun studentId(ctx: Context): String = prefs(ctx).getString(KEY_STUDENT, "") ?: ""

    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }
}
