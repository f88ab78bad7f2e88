/*
 * Stores the last student ID and the CAS and VPN passwords in a private SharedPreferences file and
 * returns them as a LoginData. Passwords are written Base64-encoded only when remember is true,
 * and load decodes them only when the stored remember flag is true.
 */
package com.peldalia.qiangke.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

object LoginPrefs {

    private const val PREFS_NAME = "qiangke_login"
    private const val KEY_STUDENT_ID = "student_id"
    private const val KEY_CAS_PASSWORD = "cas_pwd"
    private const val KEY_VPN_PASSWORD = "vpn_pwd"
    private const val KEY_REMEMBER = "remember"

    data class LoginData(
        val studentId: String = "",
        val casPassword: String = "",
        val vpnPassword: String = "",
        val remember: Boolean = false
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(
        ctx: Context,
        studentId: String,
        casPassword: String,
        vpnPassword: String,
        remember: Boolean
    ) {
        prefs(ctx).edit().apply {
            putString(KEY_STUDENT_ID, studentId)
            // With remember off, the password keys are overwritten with empty strings, so earlier
            // saved passwords do not survive; the student ID is kept either way.
            putString(KEY_CAS_PASSWORD, if (remember) encode(casPassword) else "")
            putString(KEY_VPN_PASSWORD, if (remember) encode(vpnPassword) else "")
            putBoolean(KEY_REMEMBER, remember)
            apply()
        }
    }

    fun load(ctx: Context): LoginData {
        val p = prefs(ctx)
        val remember = p.getBoolean(KEY_REMEMBER, false)
        return LoginData(
            studentId = p.getString(KEY_STUDENT_ID, "") ?: "",
            casPassword = if (remember) decode(p.getString(KEY_CAS_PASSWORD, "") ?: "") else "",
            vpnPassword = if (remember) decode(p.getString(KEY_VPN_PASSWORD, "") ?: "") else "",
            remember = remember
        )
    }

    fun clear(ctx: Context) {
        // Clears every key in this file, including the student ID and the remember flag.
        prefs(ctx).edit().clear().apply()
    }

    // ---- Simple Base64 obfuscation ----

    private fun encode(plain: String): String =
        Base64.encodeToString(plain.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    private fun decode(encoded: String): String {
        return try {
            // NO_WRAP matches encode. Base64.decode throws IllegalArgumentException on malformed
            // input, which the catch turns into an empty string.
            String(Base64.decode(encoded, Base64.NO_WRAP), Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
    }
}
