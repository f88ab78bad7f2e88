/*
 * Issues, checks and stores time-limited unlock codes tied to one student ID, and reports unlock
 * state. A code is the expiry as yyyyMMdd, a dash, then the first eight hex characters of a
 * SHA-256 over salt, student ID and that date text. activate verifies a code before persisting it.
 * stateOf reads the stored ID and expiry back. bumpMaxSeen keeps the latest day ever seen, so
 * expiry is judged against that day rather than only the system clock.
 */
package com.peldalia.qiangke.util

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** 解锁码状态的单一真相源 —— 纯逻辑为主，本地状态走 SharedPreferences。*/
object UnlockPrefs {

    private const val PREFS_NAME = "qiangke_unlock"
    private const val KEY_STUDENT_ID = "unlock_student_id"
    private const val KEY_EXPIRY = "unlock_expiry"
    private const val KEY_MAX_SEEN = "max_seen_date"

    /** 内测白名单学号。*/
    val INSIDER_IDS = setOf("20250001", "20250002", "20250003", "20250004",
                             "20250005", "20250006", "20250007", "20250008")

    const val SALT = "UNLOCK_SALT_PLACEHOLDER"
    private val CODE_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
    private val ISO_DATE: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    /**
     * The suffix is hashed from the same compact date string that forms the prefix, so verify can
     * recompute it from the code alone.
     */
    fun buildCode(studentId: String, expiry: LocalDate): String {
        val d = expiry.format(CODE_DATE)
        return "$d-${suffix(studentId, d)}"
    }

    fun suffix(studentId: String, expiryCompact: String): String =
        sha256("$SALT|$studentId|$expiryCompact").take(8)

    /** 码格式：yyyyMMdd-8 位十六进制后缀；校验通过返回到期日，否则 null。*/
    fun verify(code: String, studentId: String): LocalDate? {
        if (studentId.isBlank()) return null
        // Turns em and en dashes into hyphens and uppercases, so a lowercase hex suffix still
        // matches the uppercase output of sha256.
        val norm = code.trim().replace('—', '-').replace('–', '-').uppercase()
        val parts = norm.split("-", limit = 2)
        if (parts.size != 2) return null
        val datePart = parts[0]
        val sufPart = parts[1]
        // Rejects anything but exactly eight characters of 0-9 or A-F before parsing the date or
        // hashing.
        if (sufPart.length != 8 || !sufPart.all { it.isDigit() || it in 'A'..'F' }) return null
        val expiry = try { LocalDate.parse(datePart, CODE_DATE) } catch (_: Exception) { return null }
        // Recomputed from the date text as typed, the same text buildCode hashed.
        val expected = suffix(studentId, datePart)
        return if (sufPart == expected) expiry else null
    }

    fun isExpired(expiry: LocalDate, effectiveToday: LocalDate): Boolean =
        effectiveToday.isAfter(expiry)

    /**
     * Returns the later of the two days; on equal days both branches give the same value.
     */
    fun effectiveToday(systemToday: LocalDate, maxSeen: LocalDate): LocalDate =
        if (!systemToday.isAfter(maxSeen)) maxSeen else systemToday

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun activate(ctx: Context, code: String, studentId: String): LocalDate? {
        val expiry = verify(code, studentId) ?: return null
        persist(ctx, studentId, expiry)
        return expiry
    }

    /**
     * 远程配置下发的解锁写入本地 —— 和 [activate] 一样持久化，但不做码校验。
     */
    fun activateRemote(ctx: Context, studentId: String, expiry: LocalDate) {
        persist(ctx, studentId, expiry)
    }

    private fun persist(ctx: Context, studentId: String, expiry: LocalDate) {
        prefs(ctx).edit()
            .putString(KEY_STUDENT_ID, studentId)
            .putString(KEY_EXPIRY, expiry.format(ISO_DATE))
            .apply()
    }

    fun activateDemo(ctx: Context, studentId: String): LocalDate {
        // Expiry is thirty days after the system date, with no code check.
        val expiry = LocalDate.now().plusDays(30)
        persist(ctx, studentId, expiry)
        return expiry
    }

    fun clear(ctx: Context) { prefs(ctx).edit().clear().apply() }

    data class State(
        val unlocked: Boolean,
        val insider: Boolean = false,
        val expiry: LocalDate? = null,
        val expired: Boolean = false,
    )

    fun stateOf(ctx: Context, studentId: String): State {
        if (studentId.isNotBlank() && studentId in INSIDER_IDS) {
            return State(unlocked = true, insider = true)
        }
        val p = prefs(ctx)
        val storedId = p.getString(KEY_STUDENT_ID, "") ?: ""
        val storedExpiryStr = p.getString(KEY_EXPIRY, "") ?: ""
        /**
         * Stored state belongs to one student only; a blank or different ID, or no stored expiry,
         * reads as never unlocked.
         */
        if (studentId.isBlank() || storedId != studentId || storedExpiryStr.isBlank()) {
            return State(unlocked = false)
        }
        val expiry = try { LocalDate.parse(storedExpiryStr, ISO_DATE) }
                     catch (_: Exception) { return State(unlocked = false) }
        /**
         * Reading state also moves the stored max-seen date forward.
         */
        val today = bumpMaxSeen(ctx)
        /**
         * Expired only when the effective day is strictly after expiry, so the expiry day itself
         * still counts as unlocked.
         */
        return if (isExpired(expiry, today)) State(unlocked = false, expiry = expiry, expired = true)
               else State(unlocked = true, expiry = expiry)
    }

    fun isUnlocked(ctx: Context, studentId: String): Boolean = stateOf(ctx, studentId).unlocked

    /** 记录见过的最大日期，防止把系统时间往回调来绕过到期。*/
    private fun bumpMaxSeen(ctx: Context): LocalDate {
        val p = prefs(ctx)
        val storedMaxStr = p.getString(KEY_MAX_SEEN, "") ?: ""
        val maxSeen = if (storedMaxStr.isBlank()) null
                      else try { LocalDate.parse(storedMaxStr, ISO_DATE) } catch (_: Exception) { null }
        val sysToday = LocalDate.now()
        // Writes only when the system day is later or nothing readable is stored, so the value
        // never moves backwards.
        if (maxSeen == null || sysToday.isAfter(maxSeen)) {
            p.edit().putString(KEY_MAX_SEEN, sysToday.format(ISO_DATE)).apply()
        }
        // If the clock is set back below the stored day, that stored day is returned, so expiry is
        // still reached.
        return maxSeen?.let { effectiveToday(sysToday, it) } ?: sysToday
    }

    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // %02X gives two uppercase hex digits per byte, 64 characters for SHA-256; suffix keeps
        // the first eight.
        return digest.joinToString("") { "%02X".format(it) }
    }
}
