/*
 * Keeps the app's local notification settings in one private SharedPreferences file, using the
 * application context whenever no Context is passed. The class-reminder and labor-monitoring
 * switches are global. The labor baseline and last-check records are stored per student. Every
 * labor call with a blank studentId skips the write, or returns null, 0 or an empty string. All
 * writes use apply(), so they persist asynchronously.
 */
package com.peldalia.qiangke.util

import android.content.Context
import android.content.SharedPreferences
import com.peldalia.qiangke.QiangKeApp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 本地通知的偏好。
 * - 上课提醒：开关 + 提前分钟数
 * - 劳动教育监控：开关；已见提醒 id 集合按学号隔离
 * - 劳动教育检测记录：最后一次检测时间 / 结果 / 触发来源
 */
object NotifyPrefs {
    private const val PREFS = "qiangke_notify"

    private const val KEY_CLASS_ENABLED = "class_reminder_enabled"
    private const val KEY_CLASS_LEAD = "class_reminder_lead_min"
    private const val KEY_LAST_CLASS_KEY = "last_class_remind_key"
    private const val KEY_LABOR_ENABLED = "labor_new_enabled"
    /**
     * Per-student keys append the studentId to the prefix, so "labor_seen_ids_" with studentId
     * "S1" becomes "labor_seen_ids_S1".
     */
    private const val KEY_LABOR_SEEN = "labor_seen_ids_"    // + studentId
    private const val KEY_LABOR_LAST_AT = "labor_last_check_at_"        // + studentId
    private const val KEY_LABOR_LAST_RESULT = "labor_last_check_result_" // + studentId
    private const val KEY_LABOR_LAST_TRIGGER = "labor_last_check_trigger_" // + studentId

    /** 提前分钟选项 */
    val LEAD_OPTIONS = intArrayOf(30, 5, 10, 15, 20, 45, 60)

    private val gson = Gson()
    /**
     * The TypeToken keeps the generic Set<String> type, so Gson knows what element type to
     * produce.
     */
    private val idSetType = object : TypeToken<Set<String>>() {}.type

    private fun prefs(ctx: Context?): SharedPreferences =
        (ctx ?: QiangKeApp.appContext).getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- 上课提醒 ----
    fun classReminderEnabled(ctx: Context? = null): Boolean =
        prefs(ctx).getBoolean(KEY_CLASS_ENABLED, false)

    fun setClassReminderEnabled(ctx: Context? = null, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_CLASS_ENABLED, enabled).apply()
    }

    fun classReminderLeadMin(ctx: Context? = null): Int =
        prefs(ctx).getInt(KEY_CLASS_LEAD, 30)

    fun setClassReminderLeadMin(ctx: Context? = null, minutes: Int) {
        prefs(ctx).edit().putInt(KEY_CLASS_LEAD, minutes).apply()
    }

    /** 上次提醒的课程 key */
    fun lastClassRemindKey(ctx: Context? = null): String =
        prefs(ctx).getString(KEY_LAST_CLASS_KEY, "") ?: ""

    fun setLastClassRemindKey(ctx: Context? = null, key: String) {
        prefs(ctx).edit().putString(KEY_LAST_CLASS_KEY, key).apply()
    }

    // ---- 劳动教育监控 ----
    fun laborNewEnabled(ctx: Context? = null): Boolean =
        prefs(ctx).getBoolean(KEY_LABOR_ENABLED, false)

    fun setLaborNewEnabled(ctx: Context? = null, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_LABOR_ENABLED, enabled).apply()
    }

    /** null while no baseline is stored; a stored empty baseline is an empty set. */
    fun laborSeenIds(ctx: Context? = null, studentId: String): Set<String>? {
        if (studentId.isBlank()) return null
        val json = prefs(ctx).getString(KEY_LABOR_SEEN + studentId, "") ?: ""
        // A blank or missing value means no baseline, which differs from a stored empty set.
        if (json.isBlank()) return null
        // Corrupt or unreadable JSON counts as no stored baseline.
        return try { gson.fromJson(json, idSetType) } catch (_: Throwable) { null }
    }

    fun saveLaborSeenIds(ctx: Context? = null, studentId: String, ids: Set<String>) {
        if (studentId.isBlank()) return
        // An empty set serializes to "[]", which is not blank, so a later read returns an empty
        // set instead of null.
        prefs(ctx).edit().putString(KEY_LABOR_SEEN + studentId, gson.toJson(ids)).apply()
    }

    fun laborLastCheckAt(ctx: Context? = null, studentId: String): Long =
        if (studentId.isBlank()) 0L else prefs(ctx).getLong(KEY_LABOR_LAST_AT + studentId, 0L)

    fun laborLastCheckResult(ctx: Context? = null, studentId: String): String =
        if (studentId.isBlank()) "" else prefs(ctx).getString(KEY_LABOR_LAST_RESULT + studentId, "") ?: ""

    fun laborLastCheckTrigger(ctx: Context? = null, studentId: String): String =
        if (studentId.isBlank()) "" else prefs(ctx).getString(KEY_LABOR_LAST_TRIGGER + studentId, "") ?: ""

    fun setLaborLastCheck(
        ctx: Context? = null,
        studentId: String,
        at: Long,
        result: String,
        trigger: String
    ) {
        if (studentId.isBlank()) return
        // All three values go through one editor and one apply(), so they are committed together.
        prefs(ctx).edit()
            .putLong(KEY_LABOR_LAST_AT + studentId, at)
            .putString(KEY_LABOR_LAST_RESULT + studentId, result)
            .putString(KEY_LABOR_LAST_TRIGGER + studentId, trigger)
            .apply()
    }

    /** 已开启的通知种类数 */
    fun enabledCount(ctx: Context? = null): Int {
        // Only the two global switches count, giving a result from 0 to 2.
        var n = 0
        if (classReminderEnabled(ctx)) n += 1
        if (laborNewEnabled(ctx)) n += 1
        return n
    }
}
