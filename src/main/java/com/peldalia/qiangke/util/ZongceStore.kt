/*
 * Keeps calculator inputs as Gson JSON in the "zongce_input" preferences, one entry per student id
 * and academic year. For example, id "abc" and year "y1" use the key "zc_abc_y1". With a blank id
 * or year, load returns null and save does nothing. A new save for the same pair overwrites the
 * earlier entry.
 */
package com.peldalia.qiangke.util

import android.content.Context
import com.google.gson.Gson

/**
 * Per-student, per-academic-year persistent storage for the 综测 calculator
 * inputs.
 *
 * Each (student, academic year) pair gets its own saved set of user inputs,
 * stored as JSON in plain SharedPreferences.
 */
object ZongceStore {

    /**
     * Scores are kept as the raw strings the user typed. The base fields default to "60" and the
     * bonus and deduction fields default to empty.
     */
    data class Input(
        val deBase: String = "60",
        val deBonus: String = "",
        val deDeduct: String = "",
        val zhiBonus: String = "",
        val zhiDeduct: String? = null,
        val weighted: Boolean = false,
        // 被排除的科目名
        val excludedCourses: Set<String> = emptySet(),
        val tiBase: String = "60",
        val meiBase: String = "60",
        val laoBase: String = "60",
        val tiBonus: String = "",
        val meiBonus: String = "",
        val laoBonus: String = "",
    )

    private const val PREFS = "zongce_input"
    private const val KEY_PREFIX = "zc_"
    private val gson = Gson()

    private fun key(studentId: String, academicYear: String): String =
        "$KEY_PREFIX${studentId}_$academicYear"

    /** 读取某 (学号, 学年) 的已保存输入；不存在或解析失败则 null。 */
    fun load(ctx: Context, studentId: String, academicYear: String): Input? {
        if (studentId.isBlank() || academicYear.isBlank()) return null
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(studentId, academicYear), null) ?: return null
        // Malformed JSON yields null instead of throwing, so callers handle it the same as no
        // saved input.
        return try {
            gson.fromJson(raw, Input::class.java)
        } catch (_: Exception) {
            null
        }
    }

    fun save(ctx: Context, studentId: String, academicYear: String, input: Input) {
        if (studentId.isBlank() || academicYear.isBlank()) return
        // apply writes asynchronously, so the call returns before the value reaches disk.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key(studentId, academicYear), gson.toJson(input))
            .apply()
    }
}
