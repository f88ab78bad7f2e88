/*
 * Stores the widget's settings in one private SharedPreferences file: the display name, the
 * timetable as Gson JSON, and the background key. NextClassWidgetProvider reads all three on every
 * refresh.
 */
package com.peldalia.qiangke.widget

import android.content.Context
import com.peldalia.qiangke.data.model.MyCourse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object WidgetPrefs {

    private const val PREFS = "next_class_widget"
    private const val KEY_NAME = "widget_name"
    private const val KEY_TIMETABLE = "widget_timetable_json"
    private const val KEY_BG = "widget_bg"

    private val gson = Gson()

    /**
     * LinkedHashMap keeps insertion order when iterated; the keys match the branches of
     * NextClassWidgetProvider.background, and the values are labels.
     */
    val bgOptions: LinkedHashMap<String, String> = linkedMapOf(
        "default" to "默认 · 主页同款",
        "morning" to "清晨",
        "midday" to "正午",
        "dusk" to "黄昏",
        "night" to "夜晚",
        "custom" to "相册自定义"
    )

    fun saveName(context: Context, name: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_NAME, name).apply()
    }

    fun name(context: Context): String = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NAME, "") ?: ""

    /**
     * apply() writes to disk asynchronously, but later reads in the same process already see the
     * new value.
     */
    fun saveTimetable(context: Context, timetable: List<MyCourse>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TIMETABLE, gson.toJson(timetable)).apply()
    }

    /**
     * A missing or blank value, a parse failure and the literal JSON null each yield an empty
     * list.
     */
    fun timetable(context: Context): List<MyCourse> {
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TIMETABLE, "").orEmpty()
        if (json.isBlank()) return emptyList()
        return try {
            // TypeToken keeps the generic element type, so Gson builds MyCourse objects rather
            // than maps.
            val type = object : TypeToken<List<MyCourse>>() {}.type
            gson.fromJson<List<MyCourse>>(json, type).orEmpty()
        } catch (e: Throwable) {
            emptyList()
        }
    }

    fun saveBg(context: Context, bg: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_BG, bg).apply()
    }

    /**
     * The default key "default" leads the provider to the base sky drawable.
     */
    fun bg(context: Context): String = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BG, "default") ?: ""
}
