/*
 * Keeps per-student labor grab records in one private SharedPreferences file: a rolling JSON log
 * list, the last outcome as JSON, an arm-failure detail string and a missed grab time. Each is
 * stored under a key suffixed with the student id. Every method does nothing or returns an empty
 * value (empty list, null, "" or 0) when the id is blank, and a null context falls back to the
 * application context. Writes use apply(), so they are queued rather than finished on return.
 */
package com.peldalia.qiangke.util

import android.content.Context
import android.content.SharedPreferences
import com.peldalia.qiangke.QiangKeApp
import com.peldalia.qiangke.data.model.LaborGrabLogEntry
import com.peldalia.qiangke.data.model.LaborGrabOutcome
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object LaborGrabLogStore {
    private const val PREFS = "qiangke_labor_grab_log"
    private const val MAX_LOGS = 200

    private val gson = Gson()
    private val logListType = object : TypeToken<List<LaborGrabLogEntry>>() {}.type

    private fun prefs(ctx: Context?) = (ctx ?: QiangKeApp.appContext)
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun append(
        ctx: Context? = null,
        studentId: String,
        type: String,
        message: String,
        runId: String = "",
        grabAt: Long = 0L,
        detail: String = ""
    ) {
        if (studentId.isBlank()) return
        val entry = LaborGrabLogEntry(
            ts = System.currentTimeMillis(),
            type = type,
            message = message,
            runId = runId,
            grabAt = grabAt,
            detail = detail
        )
        // Reads the whole stored list, appends the entry and saves only the newest 200, so the
        // oldest drop off first. A stored list that fails to parse reads as empty, so the next
        // append leaves only this entry.
        val logs = logs(ctx, studentId) + entry
        prefs(ctx).edit()
            .putString("labor_logs_$studentId", gson.toJson(logs.takeLast(MAX_LOGS)))
            .apply()
    }

    fun logs(ctx: Context? = null, studentId: String): List<LaborGrabLogEntry> {
        if (studentId.isBlank()) return emptyList()
        val json = prefs(ctx).getString("labor_logs_$studentId", "").orEmpty()
        if (json.isBlank()) return emptyList()
        return try {
            gson.fromJson<List<LaborGrabLogEntry>>(json, logListType)
        } catch (e: Throwable) {
            emptyList()
        }
    }

    fun clearLogs(ctx: Context? = null, studentId: String) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().remove("labor_logs_$studentId").apply()
    }

    fun saveOutcome(ctx: Context? = null, studentId: String, outcome: LaborGrabOutcome) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putString("labor_outcome_$studentId", gson.toJson(outcome)).apply()
    }

    fun lastOutcome(ctx: Context? = null, studentId: String): LaborGrabOutcome? {
        if (studentId.isBlank()) return null
        val json = prefs(ctx).getString("labor_outcome_$studentId", "").orEmpty()
        if (json.isBlank()) return null
        return try {
            // A stored outcome Gson cannot parse is returned as null, the same as when nothing was
            // saved.
            gson.fromJson(json, LaborGrabOutcome::class.java)
        } catch (e: Throwable) {
            null
        }
    }

    fun setArmFailed(ctx: Context? = null, studentId: String, detail: String) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putString("labor_arm_failed_$studentId", detail).apply()
    }

    fun armFailedDetail(ctx: Context? = null, studentId: String): String =
        if (studentId.isBlank()) "" else prefs(ctx).getString("labor_arm_failed_$studentId", "").orEmpty()

    fun setMissed(ctx: Context? = null, studentId: String, grabAt: Long) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putLong("labor_missed_$studentId", grabAt).apply()
    }

    /**
     * 0 is both the default and the result for a blank id, so callers cannot tell an unset value
     * from a stored 0.
     */
    fun missed(ctx: Context? = null, studentId: String): Long =
        if (studentId.isBlank()) 0L else prefs(ctx).getLong("labor_missed_$studentId", 0L)
}
