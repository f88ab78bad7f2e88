/*
 * Persists, per student ID, an ordered list of LaborPlanItem entries as Gson JSON, along with a
 * grab time, window minutes, poll interval and armed flag, all in one SharedPreferences file. Each
 * key is a fixed prefix followed by the student ID. The list methods read the whole list through
 * items, change a copy and write it back through saveItems, so no list is held in memory. With a
 * blank student ID most reads return an empty, zero or false value and most writes do nothing, but
 * windowMinutes and pollIntervalSec still read under the bare prefix.
 */
package com.peldalia.qiangke.util

import android.content.Context
import android.content.SharedPreferences
import com.peldalia.qiangke.QiangKeApp
import com.peldalia.qiangke.data.model.LaborPlanItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.math.max
import kotlin.math.min

/**
 * 劳育抢课：计划列表（有序）+ 抢课时间 + 提前分钟 + 已武装，按账号持久化
 */
object LaborGrabStore {
    private const val PREFS = "qiangke_labor_grab"
    private const val KEY_ITEMS = "labor_plan_items_"
    private const val KEY_GRAB_AT = "labor_grab_at_"
    private const val KEY_WINDOW_MIN = "labor_window_min_"
    private const val KEY_POLL_SEC = "labor_poll_sec_"
    private const val KEY_ARMED = "labor_armed_"

    private val gson = Gson()
    private val itemListType: Type = object : TypeToken<List<LaborPlanItem>>() {}.type

    private fun prefs(ctx: Context?): SharedPreferences {
        // A null context falls back to the application context, so callers can omit it.
        val c = ctx ?: QiangKeApp.appContext
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    // 计划列表

    fun items(ctx: Context? = null, studentId: String): List<LaborPlanItem> {
        if (studentId.isBlank()) return emptyList()
        val json = prefs(ctx).getString(KEY_ITEMS + studentId, "") ?: ""
        if (json.isBlank()) return emptyList()
        // Unparseable JSON yields an empty list instead of throwing, so a corrupt entry looks like
        // an empty plan.
        return runCatching { gson.fromJson<List<LaborPlanItem>>(json, itemListType) }
            .getOrElse { emptyList() }
    }

    fun saveItems(ctx: Context? = null, studentId: String, items: List<LaborPlanItem>) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putString(KEY_ITEMS + studentId, gson.toJson(items)).apply()
    }

    fun contains(ctx: Context? = null, studentId: String, activityId: String): Boolean =
        items(ctx, studentId).any { it.activityId == activityId }

    fun appendItem(ctx: Context? = null, studentId: String, item: LaborPlanItem): Boolean {
        if (studentId.isBlank()) return false
        val list = items(ctx, studentId)
        // activityId is the uniqueness key: a duplicate is rejected with false and the stored list
        // is left unchanged.
        if (list.any { it.activityId == item.activityId }) return false
        saveItems(ctx, studentId, list + item)
        return true
    }

    fun removeItem(ctx: Context? = null, studentId: String, activityId: String) {
        if (studentId.isBlank()) return
        saveItems(ctx, studentId, items(ctx, studentId).filter { it.activityId != activityId })
    }

    fun moveItem(ctx: Context? = null, studentId: String, activityId: String, delta: Int) {
        if (studentId.isBlank()) return
        val list = items(ctx, studentId).toMutableList()
        val idx = list.indexOfFirst { it.activityId == activityId }
        if (idx < 0) return
        val item = list.removeAt(idx)
        // After removal the list is one shorter, so idx now holds the former next item. For
        // example, moving B by 1 in [A,B,C] removes it at 1 and inserts it at min(2,2)=2, giving
        // [A,C,B]. Moving the last item down or the first item up leaves it in place, and any
        // delta other than -1 or 1 reinserts it at the same index.
        val dst = when (delta) {
            -1 -> max(0, idx - 1)
            1 -> min(list.size, idx + 1)
            else -> idx
        }
        list.add(dst, item)
        saveItems(ctx, studentId, list)
    }

    fun clear(ctx: Context? = null, studentId: String) {
        if (studentId.isBlank()) return
        // Removes only the plan list; this student's grab time, window, poll interval and armed
        // flag stay stored.
        prefs(ctx).edit().remove(KEY_ITEMS + studentId).apply()
    }

    // 抢课时间与参数

    fun grabAt(ctx: Context? = null, studentId: String): Long =
        if (studentId.isBlank()) 0 else prefs(ctx).getLong(KEY_GRAB_AT + studentId, 0)

    fun setGrabAt(ctx: Context? = null, studentId: String, epochMs: Long) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putLong(KEY_GRAB_AT + studentId, epochMs).apply()
        // Only a time later than now passes 0 to LaborGrabLogStore.setMissed; a past or current
        // time leaves that value alone.
        if (epochMs > System.currentTimeMillis()) LaborGrabLogStore.setMissed(ctx, studentId, 0L)
    }

    fun windowMinutes(ctx: Context? = null, studentId: String): Int =
        prefs(ctx).getInt(KEY_WINDOW_MIN + studentId, 10)

    fun setWindowMinutes(ctx: Context? = null, studentId: String, minutes: Int) {
        if (studentId.isBlank()) return
        // Clamped to 1..60, so 90 is saved as 60; the reader's default is 10.
        prefs(ctx).edit().putInt(KEY_WINDOW_MIN + studentId, minutes.coerceIn(1, 60)).apply()
    }

    fun pollIntervalSec(ctx: Context? = null, studentId: String): Int =
        prefs(ctx).getInt(KEY_POLL_SEC + studentId, 5)

    fun setPollIntervalSec(ctx: Context? = null, studentId: String, sec: Int) {
        if (studentId.isBlank()) return
        // Clamped to 2..30 seconds, so 1 is saved as 2; the reader's default is 5.
        prefs(ctx).edit().putInt(KEY_POLL_SEC + studentId, sec.coerceIn(2, 30)).apply()
    }

    fun armed(ctx: Context? = null, studentId: String): Boolean =
        if (studentId.isBlank()) false else prefs(ctx).getBoolean(KEY_ARMED + studentId, false)

    fun setArmed(ctx: Context? = null, studentId: String, armed: Boolean) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putBoolean(KEY_ARMED + studentId, armed).apply()
    }
}
