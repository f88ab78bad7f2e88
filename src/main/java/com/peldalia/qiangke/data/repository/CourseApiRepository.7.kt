package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.CourseDetail
import com.peldalia.qiangke.data.model.ScheduleEntry
import com.peldalia.qiangke.util.CourseCategoryNormalizer
import com.peldalia.qiangke.util.MyTimetableParser
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

object CourseApiRepository {

    internal fun logSelectedEntriesDiagnostics(json: String, parsed: MyTimetableParser.ParseResult) {
    }

    internal fun parseCourseDetail(json: String, courseCode: String): CourseDetail? {
        return try {
            // Strips one pair of wrapping parentheses so the body parses as plain JSON. Whitespace
            // is trimmed again because it may sit inside the parentheses.
            val trimmed = json.trim()
                .removePrefix("(")
                .removeSuffix(")")
                .trim()
            Log.d("QiangKe-JWC", "parseCourseDetail($courseCode) 前300: ${trimmed.take(300)}")

            val objects = mutableListOf<JSONObject>()
            // A top-level array is flattened whole, with no course-code filter. An object is
            // searched for a "records", "rows" or "data" array, in that order.
            if (trimmed.startsWith("[")) {
                collectJsonObjects(JSONArray(trimmed), objects)
            } else {
                val root = JSONObject(trimmed)
                val records = root.optJSONArray("records")
                    ?: root.optJSONArray("rows")
                    ?: root.optJSONArray("data")
                if (records != null && records.length() > 0) {
                    for (i in 0 until records.length()) {
                        val obj = records.optJSONObject(i) ?: continue
                        val code = readField(obj, "kch", "KCH", "courseCode")
                        // A record with a blank code is kept, so it still counts for this course.
                        // Only a record naming a different code is dropped.
                        if (code.isNotBlank() && code != courseCode) continue
                        objects.add(obj)
                    }
                } else {
                    // With no non-empty record array, the root itself is the single record.
                    objects.add(root)
                }
            }

            // Also reached when every record named another course code.
            if (objects.isEmpty()) {
                Log.w("QiangKe-JWC", "parseCourseDetail: 未找到任何课程时段记录")
                return null
            }
            buildDetailFromObjects(objects, courseCode)
        } catch (e: Exception) {
            Log.e("QiangKe-JWC", "解析课程详情异常($courseCode): ${e.message}")
            null
        }
    }

    /**
     * Flattens nested arrays depth-first, keeping element order. Entries that are neither objects
     * nor arrays are dropped.
     */
    private fun collectJsonObjects(arr: JSONArray, out: MutableList<JSONObject>) {
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i)
            if (obj != null) {
                out.add(obj)
                continue
            }
            val nested = arr.optJSONArray(i)
            if (nested != null) {
                collectJsonObjects(nested, out)
            }
        }
    }

    /**
     * The caller ensures objs is non-empty, so first() cannot throw. Course-level fields come from
     * the first record only; the other records add only schedule entries.
     */
    private fun buildDetailFromObjects(objs: List<JSONObject>, courseCode: String): CourseDetail {
        val first = objs.first()
        val keys = first.keys().asSequence().toList()
        Log.d("QiangKe-JWC", "详情字段(${keys.size}): ${keys.joinToString(", ")}")

        val schedules = objs.mapNotNull { buildScheduleEntry(it) }

        val name = readField(first, "kcm", "KCM", "courseName")
        // Asterisks are removed from the teacher name.
        val teacher = readField(first, "jsm", "JSM", "teacher").replace("*", "")
        val credits = readField(first, "xf", "XF", "credits").toFloatOrNull() ?: 0f
        val department = readField(first, "kkxsm", "KKXSM", "department")
        val examType = readField(first, "kslxmc", "KSLXMC", "examType")
        // "id.kch" is read as the nested path id then kch, before the flat keys. When all are
        // blank, the requested code is used.
        val detailCode = readField(first, "id.kch", "kch", "KCH", "courseCode")
            .ifBlank { courseCode }
        val sequence = readField(first, "id.kxh", "kxh", "KXH", "courseSequenceCode")
        // Distinct non-blank campuses are joined in order. For example, entries at "A", "B", "A"
        // give "A / B".
        val campusFromSchedules = schedules.map { it.campus }.filter { it.isNotBlank() }.distinct()
            .joinToString(" / ")
        val campus = if (campusFromSchedules.isNotEmpty()) {
            campusFromSchedules
        } else {
            readField(first, "xqm", "XQMC", "XQM", "campus")
        }
        val rawSchedule = if (schedules.isNotEmpty()) {
            schedules.joinToString("\n") { it.rawText }
        } else {
            extractSchedule(first)
        }
        val location = schedules.map { it.classroom }.filter { it.isNotBlank() }.distinct()
            .joinToString(" / ")
            .ifBlank { extractLocation(first) }
        val category = CourseCategoryNormalizer.normalize(readField(first, "KCLBMC", "category", "kclb"))
        val capacity = extractCapacity(first)
        // A count of 0 or less is treated as missing, so the count is derived from remaining seats
        // instead.
        val selectedCount = extractEnrolled(first).takeIf { it > 0 }
            ?: enrolledFromRemaining(first, extractCapacity(first))

        return CourseDetail(
            id = detailCode,
            name = name,
            sequenceCode = sequence,
            teacher = teacher,
            credit = credits,
            department = department,
            category = category,
            examType = examType,
            scheduleEntries = schedules,
            schedule = rawSchedule,
            location = location,
            campus = campus,
            capacity = capacity,
            selectedCount = selectedCount
        )
    }

    /**
     * When an "id" object exists, day and start section are read only from it and the top-level
     * keys are not consulted. A value of -1 marks absence.
     */
    private fun buildScheduleEntry(obj: JSONObject): ScheduleEntry? {
        val id = obj.optJSONObject("id")
        val dayOfWeek = if (id != null) id.optInt("skxq", -1) else obj.optInt("skxq", -1)
        val startSection = if (id != null) id.optInt("skjc", -1) else obj.optInt("skjc", -1)
        val sectionSpan = obj.optInt("cxjc", 0)

        // A structured entry needs both a positive day and a positive start section. Otherwise the
        // free-text path below is used.
        if (dayOfWeek > 0 && startSection > 0) {
            val day = dayOfWeekFromInt(dayOfWeek)
            // Start 3 with span 2 gives "3-4节". A span of 0 or 1 gives "3节".
            val section = if (sectionSpan > 1) {
                "$startSection-${startSection + sectionSpan - 1}"
            } else {
                "$startSection"
            } + "节"
            val building = obj.optString("jxlm", "")
            // "jash" is used only when "jasm" is absent.
            val room = obj.optString("jasm", obj.optString("jash", ""))
            val location = when {
                building.isNotBlank() && room.isNotBlank() -> "$building $room"
                building.isNotBlank() -> building
                room.isNotBlank() -> room
                else -> building
            }
            val weeks = obj.optString("zcsm", "")
            val teacher = obj.optString("jsm", "").replace("*", "")
            // "xqm" wins when present; the other campus keys are only its fallback.
            val campus = obj.optString("xqm", readField(obj, "XQMC", "XQM", "campus"))
            return ScheduleEntry(
                weeks = weeks,
                dayOfWeek = day,
                sections = section,
                classroom = location,
                teacher = teacher,
                campus = campus
            )
        }

        val fallback = extractSchedule(obj)
        val location = extractLocation(obj)
        // A record with neither schedule text nor location gives no entry, and mapNotNull drops
        // it.
        if (fallback.isBlank() && location.isBlank()) return null
        val weeks = obj.optString("zcsm", "")
        val teacher = readField(obj, "jsm", "JSM", "teacher").replace("*", "")
        val campus = readField(obj, "xqm", "XQMC", "XQM", "campus")
        return ScheduleEntry(
            weeks = weeks,
            dayOfWeek = "",
            sections = fallback,
            classroom = location,
            teacher = teacher,
            campus = campus
        )
    }

    /**
     * 1 is Monday through 7 is Sunday. Any other value is kept as a number after "星期" rather than
     * rejected.
     */
    private fun dayOfWeekFromInt(n: Int): String {
        return when (n) {
            1 -> "星期一"
            2 -> "星期二"
            3 -> "星期三"
            4 -> "星期四"
            5 -> "星期五"
            6 -> "星期六"
            7 -> "星期日"
            else -> "星期$n"
        }
    }

    /**
     * Returns the first candidate with a non-blank value, so candidate order sets priority. A
     * dotted name walks nested objects, and a missing link gives "".
     */
    private fun readField(obj: JSONObject, vararg candidates: String): String {
        for (candidate in candidates) {
            val value = if (candidate.contains('.')) {
                val parts = candidate.split('.')
                var current: JSONObject? = obj
                for (i in 0 until parts.lastIndex) {
                    current = current?.optJSONObject(parts[i])
                }
                current?.optString(parts.last(), "").orEmpty()
            } else {
                obj.optString(candidate, "")
            }
            if (value.isNotBlank()) return value
        }
        return ""
    }

    internal fun parseSectionAndTimeHtml(html: String): CourseDetail? {
        return try {
            val body = html.trim()
            // A JSON body with "sectionTime" is the daily timetable, not this course's meeting
            // times, so it yields null.
            if (body.startsWith("{") && body.contains("\"sectionTime\"")) {
                Log.d("QiangKe-JWC", "getSectionAndTime 返回的是作息时间表，非课程上课时间，忽略")
                return null
            }

            val doc = Jsoup.parse(html)
            val rows = doc.select("table tr")

            val scheduleEntries = mutableListOf<ScheduleEntry>()
            for (row in rows) {
                val cells = row.select("td, th")
                // Columns are read by position: weeks, day, sections, classroom, teacher, campus.
                // Rows with fewer than three cells are skipped, and missing trailing cells become
                // "".
                if (cells.size < 3) continue
                val cellTexts = cells.map { it.text().trim() }

                // Skip header rows
                if (cellTexts.any { it.contains("周次") || it.contains("星期") || it.contains("节次") }) continue

                val weeks = cellTexts.getOrElse(0) { "" }
                val dayOfWeek = cellTexts.getOrElse(1) { "" }
                val sections = cellTexts.getOrElse(2) { "" }
                val classroom = cellTexts.getOrElse(3) { "" }
                val teacher = cellTexts.getOrElse(4) { "" }.replace("*", "")
                val campus = cellTexts.getOrElse(5) { "" }

                scheduleEntries.add(ScheduleEntry(weeks, dayOfWeek, sections, classroom, teacher, campus))
            }

            Log.d("QiangKe-JWC", "解析到 ${scheduleEntries.size} 条上课时间/教室记录")
            // With no usable rows, the page's visible text becomes the schedule, unless that text
            // is blank.
            if (scheduleEntries.isEmpty()) {
                // No table rows found — return the raw body text as schedule
                val bodyText = doc.body()?.text() ?: ""
                Log.d("QiangKe-JWC", "getSectionAndTime bodyText: $bodyText")
                if (bodyText.isBlank()) null
                else CourseDetail(id = "", name = "", sequenceCode = "", teacher = "", credit = 0f,
                    department = "", category = "", examType = "",
                    schedule = bodyText)
            } else {
                // Campus is the first non-blank one. Teacher comes from the first row even when
                // that is blank.
                val campus = scheduleEntries.firstOrNull { it.campus.isNotBlank() }?.campus.orEmpty()
                val location = scheduleEntries.mapNotNull { it.classroom.takeIf(String::isNotBlank) }
                    .distinct().joinToString(" / ")
                CourseDetail(
                    id = "", name = "", sequenceCode = "",
                    teacher = scheduleEntries.firstOrNull()?.teacher.orEmpty(),
                    credit = 0f, department = "", category = "", examType = "",
                    scheduleEntries = scheduleEntries,
                    schedule = scheduleEntries.joinToString(" | ") { "${it.sections} ${it.dayOfWeek} ${it.classroom}" },
                    location = location,
                    campus = campus
                )
            }
        } catch (e: Exception) {
            Log.e("QiangKe-JWC", "解析 SectionAndTime 异常: ${e.message}")
            null
        }
    }

    // Guesses a course category from keywords in the course name and code.
    private fun guessCategory(name: String, code: String): String {
        return when {
            code.startsWith("PE") || name.contains("体育") ||
                code.startsWith("ENG") || name.contains("英语") ||
                code.startsWith("HIST") || name.contains("史") -> "公共必修"
            code.startsWith("ACCT") || name.contains("会计") ||
                code.startsWith("FINC") || name.contains("金融") ||
                code.startsWith("ECON") || name.contains("经济") -> "专业必修"
            name.contains("论") || name.contains("基础") || name.contains("原理") -> "公共必修"
            else -> "专业选修"
        }
    }

    fun auditSample(courses: List<Course>, sampleSize: Int, poolSampleSize: Int) {
    }

    interface CourseListCallback {
        fun onCoursesLoaded(courses: List<Course>)
        /**
         * The empty default means an implementer overrides this only to handle later updates.
         */
        fun onCoursesUpdated(courses: List<Course>) {}
        fun onError(message: String)
    }

    interface CourseDetailCallback {
        fun onDetailLoaded(detail: CourseDetail)
        fun onError(message: String)
    }
}
