/*
 * Stores each student's ordered course plan and auto-grab timing settings in one private
 * SharedPreferences file, appending the studentId to every key so each account keeps its own
 * values. The plan is kept as a single Gson JSON string. Each list change reads the whole list
 * through items, transforms a copy and writes it back through saveItems. The timing and status
 * values are independent get/set pairs that return a default when nothing is stored.
 */
package com.peldalia.qiangke.util

import android.content.Context
import android.content.SharedPreferences
import com.peldalia.qiangke.QiangKeApp
import com.peldalia.qiangke.data.model.GrabPlanItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 *  - 选课计划: 按顺序保存的课程条目.
 *  - 轮次时间窗: 自动抢课的开始时间、持续分钟数与轮询间隔.
 *  - 所有 key 都以 studentId 结尾, 多账号隔离.
 */
object GrabPlanStore {
    /**
     * Every key below lives in this one preferences file.
     */
    private const val PREFS = "qiangke_grab_plan"
    /**
     * Key prefixes; the studentId is appended to each, and all setters return without writing when
     * the studentId is blank.
     */
    private const val KEY_ITEMS = "plan_items_"
    private const val KEY_GRAB_AT = "grab_at_"
    private const val KEY_WINDOW_MIN = "window_min_"
    private const val KEY_POLL_SEC = "poll_sec_"
    private const val KEY_ARMED = "armed_"
    private const val KEY_LAST_FIRE = "last_fire_"
    private const val KEY_MISSED = "missed_"

    private val gson = Gson()
    /**
     * The TypeToken keeps the generic element type, so Gson builds GrabPlanItem objects instead of
     * generic maps.
     */
    private val itemListType: Type = object : TypeToken<List<GrabPlanItem>>() {}.type

    /**
     * Uses the given context when present, otherwise the application context.
     */
    private fun prefs(ctx: Context? = null) =
        (ctx ?: QiangKeApp.appContext).getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---------- 选课计划 (按 studentId 隔离) ----------

    fun items(ctx: Context? = null, studentId: String): List<GrabPlanItem> {
        if (studentId.isBlank()) return emptyList()
        val json = prefs(ctx).getString(KEY_ITEMS + studentId, "") ?: ""
        if (json.isBlank()) return emptyList()
        // Malformed stored JSON gives an empty list instead of throwing.
        return runCatching<List<GrabPlanItem>>(
            { gson.fromJson(json, itemListType) }
        ).getOrDefault(emptyList())
    }

    fun saveItems(ctx: Context? = null, studentId: String, items: List<GrabPlanItem>) {
        if (studentId.isBlank()) return
        // apply writes to disk asynchronously, but an items call made right afterwards already
        // sees the new list.
        prefs(ctx).edit().putString(KEY_ITEMS + studentId, gson.toJson(items)).apply()
    }

    fun contains(ctx: Context? = null, studentId: String, courseId: String): Boolean =
        items(ctx, studentId).any { it.courseId == courseId }

    /** 追加一门课到计划末位; 已存在则返回 false. */
    fun appendItem(ctx: Context? = null, studentId: String, item: GrabPlanItem): Boolean {
        if (studentId.isBlank()) return false
        val list = items(ctx, studentId)
        // courseId works as the unique key, so a course already in the plan is rejected and
        // nothing is written.
        if (list.any { it.courseId == item.courseId }) return false
        saveItems(ctx, studentId, list + item)
        return true
    }

    fun removeItem(ctx: Context? = null, studentId: String, courseId: String) {
        if (studentId.isBlank()) return
        // Removing a courseId that is not in the plan writes back the same list.
        saveItems(ctx, studentId, items(ctx, studentId).filter { it.courseId != courseId })
    }

    /** 替换同 courseId 的条目. */
    fun updateItem(ctx: Context? = null, studentId: String, item: GrabPlanItem) {
        if (studentId.isBlank()) return
        // An item whose courseId is not present is not appended, so the list stays unchanged.
        saveItems(ctx, studentId, items(ctx, studentId).map { if (it.courseId == item.courseId) item else it })
    }

    /** 调整优先级. delta: -2=置顶, -1=上移, 1=下移, 2=置底. */
    fun moveItem(ctx: Context? = null, studentId: String, courseId: String, delta: Int) {
        if (studentId.isBlank()) return
        val list = items(ctx, studentId).toMutableList()
        val old = list.indexOfFirst { it.courseId == courseId }
        if (old < 0) return
        // newIndex is computed on the list after removal, which is one shorter than before.
        val item = list.removeAt(old)
        val newIndex = when (delta) {
            -2 -> 0
            -1 -> (old - 1).coerceAtLeast(0)
            // Example with [A,B,C]: moving B down removes it to give [A,C] of size 2, so newIndex
            // = min(2,2) = 2 and the result is [A,C,B]. Moving C down clamps to 2 and keeps it
            // last.
            1 -> (old + 1).coerceAtMost(list.size)
            2 -> list.size
            else -> old
        }
        // An unrecognised delta reinserts the item at its old index, so the order does not change,
        // but the list is still saved.
        list.add(newIndex, item)
        saveItems(ctx, studentId, list)
    }

    fun clear(ctx: Context? = null, studentId: String) {
        if (studentId.isBlank()) return
        // Only the plan is removed; the timing, armed and fire/missed values stay.
        prefs(ctx).edit().remove(KEY_ITEMS + studentId).apply()
    }

    // ---------- 轮次时间窗 (按 studentId 隔离) ----------

    /** 自动抢课的开始时间 (ms); 0 = 未设定. */
    fun grabAt(ctx: Context? = null, studentId: String): Long =
        if (studentId.isBlank()) 0L else prefs(ctx).getLong(KEY_GRAB_AT + studentId, 0L)

    fun setGrabAt(ctx: Context? = null, studentId: String, epochMs: Long) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putLong(KEY_GRAB_AT + studentId, epochMs).apply()
    }

    /** 轮次持续分钟数 (默认 10). */
    fun windowMinutes(ctx: Context? = null, studentId: String): Int =
        prefs(ctx).getInt(KEY_WINDOW_MIN + studentId, 10)

    /**
     * Clamped on write, so 0 is stored as 1 and 90 as 60.
     */
    fun setWindowMinutes(ctx: Context? = null, studentId: String, minutes: Int) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putInt(KEY_WINDOW_MIN + studentId, minutes.coerceIn(1, 60)).apply()
    }

    /** 抢课轮询间隔 (秒), 默认 5, 范围 2-30. */
    fun pollIntervalSec(ctx: Context? = null, studentId: String): Int =
        prefs(ctx).getInt(KEY_POLL_SEC + studentId, 5)

    /**
     * Clamped on write, so 1 is stored as 2 and 45 as 30.
     */
    fun setPollIntervalSec(ctx: Context? = null, studentId: String, sec: Int) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putInt(KEY_POLL_SEC + studentId, sec.coerceIn(2, 30)).apply()
    }

    // ---------- 已布防 / 定时触发记录 (按 studentId 隔离) ----------

    /** 用户当前是否处于"已布防"状态. */
    fun armed(ctx: Context? = null, studentId: String): Boolean =
        if (studentId.isBlank()) false else prefs(ctx).getBoolean(KEY_ARMED + studentId, false)

    /**
     * Stored per student; a blank studentId always reads as false.
     */
    fun setArmed(ctx: Context? = null, studentId: String, armed: Boolean) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putBoolean(KEY_ARMED + studentId, armed).apply()
    }

    /** 上次定时启动触发的 ms (0 = 从未). */
    fun lastFireMs(ctx: Context? = null, studentId: String): Long =
        if (studentId.isBlank()) 0L else prefs(ctx).getLong(KEY_LAST_FIRE + studentId, 0L)

    /**
     * The stored time is returned by lastFireMs; 0 means no fire has been recorded.
     */
    fun setLastFireMs(ctx: Context? = null, studentId: String, epochMs: Long) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putLong(KEY_LAST_FIRE + studentId, epochMs).apply()
    }

    // ---------- 错过记录 ----------

    /** 记录的"错过定时启动"时间 (ms), 0 = 从未. */
    fun missedAt(ctx: Context? = null, studentId: String): Long =
        if (studentId.isBlank()) 0L else prefs(ctx).getLong(KEY_MISSED + studentId, 0L)

    /**
     * The stored time is returned by missedAt; 0 means nothing has been recorded.
     */
    fun setMissedAt(ctx: Context? = null, studentId: String, epochMs: Long) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putLong(KEY_MISSED + studentId, epochMs).apply()
    }
}
