/*
 * Remembers, per announcement id, the local date it was last shown, and decides from that date and
 * the item's show mode whether to show it now. shouldShow reads the stored date and passes it to
 * the Android-free shouldShowGiven. The daily and once-only modes only take effect if markShown
 * writes the date after each display.
 */
package com.peldalia.qiangke.util

import android.content.Context
import com.peldalia.qiangke.data.remote.AnnouncementItem
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * 首页公告"上次展示日期"的本地持久化（SharedPreferences）。
 *
 * 每条公告按 id 记录它上次展示的本地日期（ISO 格式字符串）。
 */
object AnnouncementPrefs {
    private const val PREFS = "qiangke_ann"
    private const val PREFIX = "seen_"
    private val DAY = DateTimeFormatter.ISO_LOCAL_DATE

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 该公告上次出现的"本地日期"（无记录或无法解析则 null） */
    private fun lastShownDate(ctx: Context, id: Int): LocalDate? {
        // A missing key falls back to the default and is treated as blank, so it means never
        // shown.
        val s = prefs(ctx).getString(PREFIX + id, "").orEmpty()
        if (s.isBlank()) return null
        return try {
            // Only the first 10 characters are parsed, the length of the yyyy-MM-dd value that
            // markShown writes; anything unparseable also counts as never shown.
            LocalDate.parse(s.take(10), DAY)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 该公告此刻是否应展示：
     *  - daily：今天没展示过才展示；
     *  - every：每次都展示；
     *  - 其余：从未展示过才展示。
     */
    fun shouldShow(ctx: Context, item: AnnouncementItem, today: LocalDate = LocalDate.now()): Boolean =
        shouldShowGiven(lastShownDate(ctx, item.id), today, item.showMode)

    /** 记录该公告在这一天已展示 */
    fun markShown(ctx: Context, id: Int, today: LocalDate = LocalDate.now()) {
        prefs(ctx).edit().putString(PREFIX + id, today.format(DAY)).apply()
    }

    /**
     * 纯逻辑：给定"上次展示日期"+"今天"+"档位"→该不该展示（不读 Android，可单测）。
     *  - daily：今天没展示过才出；  - every：每次都出；  - 其余：从未展示过才出。
     */
    fun shouldShowGiven(lastShown: LocalDate?, today: LocalDate, showMode: String): Boolean = when (showMode) {
        "daily" -> lastShown == null || !lastShown.isEqual(today)
        "every" -> true
        else -> lastShown == null
    }
}
