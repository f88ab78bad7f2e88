/*
 * Builds the next-class home-screen widget. snapshot reads the saved name, the timetable and the
 * current week, asks NextCourseCalculator for the next course, and turns the result into four
 * strings. buildViews puts those strings and a background image into one RemoteViews. onUpdate
 * adds a tap that opens MainActivity and sends the views to each widget id. pushUpdate lets app
 * code run the same path on demand.
 */
package com.peldalia.qiangke.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import com.peldalia.qiangke.R
import com.peldalia.qiangke.ui.MainActivity
import com.peldalia.qiangke.util.NextCourseCalculator
import com.peldalia.qiangke.util.SemesterCalendar
import java.io.File
import java.util.Calendar

class NextClassWidgetProvider : AppWidgetProvider() {

    /**
     * The snapshot is built once per call, so every placed widget shows identical content.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        val views = buildViews(context)
        // FLAG_IMMUTABLE supplies the explicit mutability flag that newer Android versions require
        // for pending intents.
        val pi = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, pi)

        for (id in appWidgetIds) {
            manager.updateAppWidget(id, views)
        }
    }

    private fun buildViews(context: Context): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_next_class)
        applyBackground(context, views)
        val snapshot = snapshot(context)
        views.setTextViewText(R.id.tv_widget_greeting, snapshot.greeting)
        views.setTextViewText(R.id.tv_widget_course_name, snapshot.courseName)
        views.setTextViewText(R.id.tv_widget_course_meta, snapshot.courseMeta)
        views.setTextViewText(R.id.tv_widget_countdown, snapshot.countdown)
        return views
    }

    /**
     * If a custom image could not be loaded, this falls back to the default sky drawable.
     */
    private fun applyBackground(context: Context, views: RemoteViews) {
        val bg = background(context, WidgetPrefs.bg(context))
        when (bg) {
            is WidgetBg.Res -> views.setImageViewResource(R.id.iv_widget_bg, bg.resId)
            is WidgetBg.Custom -> {
                if (bg.bitmap != null) views.setImageViewBitmap(R.id.iv_widget_bg, bg.bitmap)
                else views.setImageViewResource(R.id.iv_widget_bg, R.drawable.bg_hero_sky)
            }
        }
    }

    companion object {
        /**
         * Calls onUpdate directly on a new provider instance instead of sending a broadcast, and
         * does nothing when no widget is placed.
         */
        fun pushUpdate(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, NextClassWidgetProvider::class.java))
            if (ids.isNotEmpty()) {
                NextClassWidgetProvider().onUpdate(context, manager, ids)
            }
        }

        fun snapshot(context: Context): WidgetSnapshot {
            // A blank saved name is replaced by a fallback word.
            val name = WidgetPrefs.name(context).ifBlank { "同学" }
            val greeting = "${greeting(Calendar.getInstance())}，$name · ${weekSummary()}"

            val course = NextCourseCalculator.find(
                timetable = WidgetPrefs.timetable(context),
                currentWeek = SemesterCalendar.currentWeek()
            )

            // With no course found, the meta line shows the week number, or holiday text when
            // currentWeek is null, and the countdown stays empty.
            if (course == null) {
                val week = SemesterCalendar.currentWeek()
                return WidgetSnapshot(
                    greeting = greeting,
                    courseName = "近 7 天无课安排",
                    courseMeta = week?.let { "当前第 $it 周" } ?: "假期中",
                    countdown = ""
                )
            }

            // Start 3 and end 3 give 第3节, while start 3 and end 4 give 第3-4节.
            val periodText =
                if (course.startPeriod == course.endPeriod) "第${course.startPeriod}节"
                else "第${course.startPeriod}-${course.endPeriod}节"
            val meta = "${course.weekLabel} ${NextCourseCalculator.formatTime(course.startMinutes)}" +
                " · $periodText · ${course.course.location.ifBlank { "教室待定" }}"

            return WidgetSnapshot(
                greeting = greeting,
                courseName = course.course.name,
                courseMeta = meta,
                countdown = NextCourseCalculator.formatCountdown(course.daysFromNow, course.startMinutes)
            )
        }

        /**
         * The stored "default" key, any unknown key and an empty string all reach the else branch.
         */
        fun background(context: Context, bgKey: String): WidgetBg = when (bgKey) {
            "morning" -> WidgetBg.Res(R.drawable.bg_hero_sky_morning)
            "midday" -> WidgetBg.Res(R.drawable.bg_hero_sky_noon)
            "dusk" -> WidgetBg.Res(R.drawable.bg_hero_sky_sunset)
            "night" -> WidgetBg.Res(R.drawable.bg_hero_sky_night1)
            "custom" -> {
                // A missing file yields a null bitmap, which applyBackground replaces with the
                // default drawable.
                val file = File(context.filesDir, "widget_bg.jpg")
                WidgetBg.Custom(if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null)
            }
            else -> WidgetBg.Res(R.drawable.bg_hero_sky)
        }

        /**
         * Hours 23 through 4 share the last greeting; for example, 13:59 has hour 13 and gets the
         * midday one.
         */
        private fun greeting(now: Calendar): String {
            val h = now.get(Calendar.HOUR_OF_DAY)
            return when (h) {
                in 5..10 -> "早上好"
                in 11..13 -> "中午好"
                in 14..17 -> "下午好"
                in 18..22 -> "晚上好"
                else -> "夜深了"
            }
        }

        /**
         * Outside the semester this is empty, so the greeting carries no week number.
         */
        private fun weekSummary(): String {
            val week = SemesterCalendar.currentWeek()
            return week?.let { "第 $it 周" } ?: ""
        }
    }
}
