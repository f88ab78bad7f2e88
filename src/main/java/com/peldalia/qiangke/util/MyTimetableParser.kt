/*
 * Turns the course-selection site's pages and JSON into timetable data. A regex pulls the dynamic
 * path out of page HTML, and Jsoup reads the plan code from the same kind of page. The monthly
 * schedule JSON goes through parseCourse and parseTimePlaces, and each record becomes one
 * MyCourse. Separately, collectSelected walks any JSON tree and gathers selection-status entries.
 * The private Gson helpers at the end give empty or default values for missing or wrong-typed
 * fields, so most bad data is skipped rather than thrown.
 */
package com.peldalia.qiangke.util

import com.peldalia.qiangke.data.model.MyCourse
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.jsoup.Jsoup

/**
 * 解析"thisSemesterCurriculum"课表 JSON（仅本人课程）。
 *
 * 月课表(ajaxStudentSchedule/past/callback) 响应关键字段：
 *  { dateList:[ { selectCourseList:[ {
 *      id:{coureNumber, coureSequenceNumber},
 *      courseName, attendClassTeacher, unit,
 *      timeAndPlaceList:[ { classDay, classSessions, continuingSession,
 *                           classWeek, weekDescription, campusName,
 *                           teachingBuildingName, classroomName } ]
 *  } ] } ] }
 *
 * classDay=周几(1–7)，classSessions=起始大节，continuingSession=连续节数。
 */
object MyTimetableParser {

    /**
     * When errorMessage is set, courses stays at its empty default, because parseScheduleJson
     * never fills both.
     */
    data class ParseResult(
        val courses: List<MyCourse> = emptyList(),
        val errorMessage: String? = null
    )

    // ---- 选课状态 ----

    /**
     * 月课表响应里的一条课程记录，带选课状态。
     * status_name="选中" 或 status_code="001" → 已选中。
     */
    data class SelectedEntry(
        val code: String,           // id.coureNumber
        val seq: String,            // id.coureSequenceNumber
        val statusName: String,     // e.g. "选中"
        val statusCode: String      // e.g. "001"
    ) {
        /** 适配选课系统状态码 */
        val isSelected: Boolean get() = statusCode == SELECTED_CODE || statusName == "选中"

        /** key used for lookup: "code@seq" */
        val key: String get() = "$code@$seq"

        companion object {
            /**
             * isSelected treats a record as selected when its statusCode equals this value or its
             * statusName is "选中". Either one alone is enough.
             */
            const val SELECTED_CODE = "001"
        }
    }

    /**
     * Keeps each slot paired with its own campus and location text, so parseCourse can later pick
     * the campus and join the locations across all slots.
     */
    private data class Place(val slot: ScheduleSlot, val campus: String, val location: String)

    // 匹配 /student/courseSelect/thisSemesterCurriculum/<dynPath>/ajaxStudentSchedule
    private val dynPathRegex = Regex(
        """/student/courseSelect/thisSemesterCurriculum/([A-Za-z0-9]+)/ajaxStudentSchedule"""
    )

    /** 从 HTML 页面源码中提取本学期课程动态路径。 */
    fun extractDynPath(html: String): String? = dynPathRegex.find(html)?.groupValues?.get(1)

    /** 选课状态回调相对路径（与 extractDynPath 同一 dynPath）。 */
    fun schedulePostPath(dynPath: String): String =
        "student/courseSelect/thisSemesterCurriculum/$dynPath/ajaxStudentSchedule/past/callback"

    /**
     * 从本学期选课页 HTML 提取 planCode（select#planCode 里的 selected option value，
     * 没有则取第一个非空 option value）。提取不到返回 null。
     */
    fun extractPlanCode(html: String): String? {
        // Returns null when the page has no select element with id planCode.
        val select = Jsoup.parse(html).selectFirst("select#planCode") ?: return null
        val selected = select.select("option[selected]").firstOrNull()
            ?: select.select("option").firstOrNull { it.hasAttr("selected") }
        // An empty or missing selected value falls through to the first option whose trimmed value
        // is non-empty. If no option has one, the result is null.
        return selected?.attr("value")?.trim().orEmpty()
            .takeIf { it.isNotEmpty() }
            ?: select.select("option").map { it.attr("value").trim() }.firstOrNull { it.isNotEmpty() }
    }

    /** 解析月课表 JSON → 我的课程（本学期真实选课）。 */
    fun parseScheduleJson(json: String): ParseResult {
        // Any exception becomes a ParseResult carrying the exception message, or "parse error"
        // when there is none. This covers malformed JSON and a root that is not an object.
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            // A non-empty top-level errorMessage returns straight away from inside the try, and no
            // courses are parsed.
            root.stringValue("errorMessage").takeIf(String::isNotEmpty)?.let {
                return ParseResult(errorMessage = it)
            }

            // A LinkedHashMap keeps courses in the order they were first seen across dateList.
            val courses = linkedMapOf<String, MyCourse>()
            for (day in root.arrayValue("dateList").objects()) {
                for (item in day.arrayValue("selectCourseList").objects()) {
                    val course = parseCourse(item) ?: continue
                    // The same course listed under several dates merges into one entry. For
                    // example, code A1, seq 01, name "数学" on Monday and again on Wednesday gives
                    // one MyCourse with both slots. Its other fields come from the first
                    // occurrence, and distinct drops slots equal to ones already held.
                    val key = "${course.code}|${course.seq}|${course.name}"
                    courses[key] = courses[key]?.copy(
                        slots = (courses[key]!!.slots + course.slots).distinct()
                    ) ?: course
                }
            }
            ParseResult(courses.values.toList())
        } catch (e: Exception) {
            ParseResult(errorMessage = e.message ?: "parse error")
        }
    }

    /**
     * 从选课状态回调响应里提取每条课程的选课状态。
     * 递归扫描所有含 id.coureNumber 的记录（月课表的每条课程），收集状态。
     */
    fun parseSelectedEntries(json: String): List<SelectedEntry> {
        return try {
            val found = linkedMapOf<String, SelectedEntry>()
            collectSelected(JsonParser.parseString(json), 0, found)
            found.values.toList()
        } catch (_: Exception) {
            // A parse failure also yields an empty list, so callers cannot tell bad JSON apart
            // from a response with no course records.
            emptyList()
        }
    }

    private fun collectSelected(el: JsonElement?, depth: Int, out: MutableMap<String, SelectedEntry>) {
        // Depth grows by one per array or object level. Nodes below depth 8 are ignored, which
        // bounds recursion on deeply nested responses.
        if (el == null || el.isJsonNull || depth > 8) return
        if (el.isJsonArray) {
            el.asJsonArray.forEach { collectSelected(it, depth + 1, out) }
            return
        }
        if (!el.isJsonObject) return
        val o = el.asJsonObject

        // 先抓当前层：id.coureNumber（或本层 coureNumber）存在 → 这条记录是一门课 + 状态
        val id = o.objectValue("id")
        // Uses the code inside id first and falls back to a coureNumber on the same object. The
        // seq, however, is read only from id.
        val code = id.stringValue("coureNumber").ifEmpty { o.stringValue("coureNumber") }
        if (code.isNotEmpty()) {
            val seq = id.stringValue("coureSequenceNumber")
            val statusName = o.stringValue("selectCourseStatusName")
            val statusCode = o.stringValue("selectCourseStatusCode")
            val entry = SelectedEntry(code, seq, statusName, statusCode)
            // 同一门课可能多次出现（周次分段），保留第一条带状态码的记录
            val existing = out[entry.key]
            // The first record for a key is kept. A later record replaces it only when the stored
            // status code is blank and the new one is not. For example, blank then "001" keeps
            // "001", but "001" then "002" keeps "001".
            if (existing == null || (existing.statusCode.isBlank() && entry.statusCode.isNotBlank())) {
                out[entry.key] = entry
            }
        }

        // 再递归扫子结构
        for ((_, v) in o.entrySet()) {
            // Every child value is scanned, whether or not this object produced an entry.
            collectSelected(v, depth + 1, out)
        }
    }

    private fun parseCourse(obj: JsonObject): MyCourse? {
        val id = obj.objectValue("id")
        val code = id.stringValue("coureNumber").ifEmpty { obj.stringValue("coureNumber") }
        val seq = id.stringValue("coureSequenceNumber")
        val name = obj.stringValue("courseName")
        // A record is dropped only when both name and code are empty. Otherwise the name falls
        // back to the code.
        if (name.isEmpty() && code.isEmpty()) return null

        val teacher = obj.stringValue("attendClassTeacher")
        // A missing or non-numeric unit gives 0 credits.
        val unit = obj.numberValue("unit", 0.0).toFloat()

        val places: List<Place> = parseTimePlaces(obj["timeAndPlaceList"])

        return MyCourse(
            name = name.ifEmpty { code },
            code = code,
            seq = seq,
            teacher = teacher,
            credits = unit,
            campus = places.firstNotNullOfOrNull { it.campus.takeIf(String::isNotBlank) }.orEmpty(),
            location = places.joinFromPlaces(),
            slots = places.map { it.slot }
        )
    }

    private fun parseTimePlaces(raw: JsonElement?): List<Place> {
        // A missing, null or non-array timeAndPlaceList yields no slots, but the course itself is
        // still kept.
        if (raw == null || raw.isJsonNull || !raw.isJsonArray) return emptyList()
        val result = mutableListOf<Place>()
        for (obj in raw.asJsonArray.objects()) {
            val classDay = obj.intValue("classDay", -1)          // 周几 1-7
            val startSession = obj.intValue("classSessions", -1) // 起始大节
            // Zero or negative lengths count as one session.
            val cont = obj.intValue("continuingSession", 1).coerceAtLeast(1)
            // Entries with a day outside 1–7 or a start session outside 1–20 are skipped.
            if (classDay !in 1..7 || startSession !in 1..20) continue
            // The end is clamped to session 20. For example, start 19 with continuingSession 4
            // gives 22, which becomes 20.
            val endSession = (startSession + cont - 1).coerceIn(startSession, 20)

            // 周次：classWeek 优先；为空白时才用 weekDescription
            val weekDesc = obj.stringValue("classWeek").ifBlank {
                obj.stringValue("weekDescription")
            }
            // The week text is tried as a bitmask first, then as a week description. If both give
            // nothing, the slot applies to every week from 1 to TOTAL_WEEKS.
            val weekBits: Set<Int> = ScheduleParser.parseWeekBitmask(weekDesc)
                ?: ScheduleParser.parseWeeks(weekDesc).ifEmpty { (1..ScheduleParser.TOTAL_WEEKS).toSet() }

            val campus = obj.stringValue("campusName")
            val building = obj.stringValue("teachingBuildingName")
            val room = obj.stringValue("classroomName")
            val location = joinLocation(campus, building, room)

            result += Place(
                slot = ScheduleSlot(
                    day = classDay,
                    startPeriod = startSession,
                    endPeriod = endSession,
                    weeks = weekBits
                ),
                campus = campus,
                location = location
            )
        }
        return result
    }

    /**
     * 拼出对人友好的教室位置：去掉空白段，其余用空格连接。
     * 例：校区="西区" 楼="一号楼" 房="302" → "西区 一号楼 302"
     */
    fun joinLocation(campus: String, building: String, room: String): String =
        listOf(campus, building, room)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /** 汇总多段时间地点的位置串（去空、去重，用 " | " 连接）。 */
    private fun List<Place>.joinFromPlaces(): String =
        mapNotNull { it.location.takeIf(String::isNotBlank) }
            .distinct()
            .joinToString(" | ")

    /**
     * The object and array helpers return a fresh empty container instead of null, so chained
     * lookups never need null checks.
     */
    private fun JsonObject.objectValue(name: String): JsonObject =
        this[name]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    private fun JsonObject.arrayValue(name: String): JsonArray =
        this[name]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

    private fun JsonObject.stringValue(name: String): String =
        this[name]?.asStringOrEmpty()?.trim().orEmpty()

    /**
     * Values that Gson cannot read as a number, such as non-numeric strings, fall back to the
     * default instead of throwing.
     */
    private fun JsonObject.numberValue(name: String, default: Double): Double =
        this[name]?.let { element -> runCatching { element.asDouble }.getOrNull() } ?: default

    private fun JsonObject.intValue(name: String, default: Int): Int =
        this[name]?.let { element -> runCatching { element.asInt }.getOrNull() } ?: default

    /**
     * Non-object elements in an array are skipped silently.
     */
    private fun JsonArray.objects(): Sequence<JsonObject> = asSequence().mapNotNull { element ->
        element.takeIf { it.isJsonObject }?.asJsonObject
    }

    /**
     * Objects, arrays and JSON null read as an empty string, and a primitive that fails asString
     * also gives an empty string.
     */
    private fun JsonElement.asStringOrEmpty(): String =
        if (isJsonNull || !isJsonPrimitive) "" else runCatching { asString }.getOrDefault("")
}
