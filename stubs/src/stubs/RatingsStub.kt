/*
 * Stand-in for the control plane's ratings API (/ratings*, reached through ControlPlaneStub): teacher and
 * course ratings computed from a small seeded baseline (stubs/data/ratings_teachers.json, ratings_courses.json:
 * public baseline scores of teachers and which teachers give which course) plus the reviews posted here
 * (seeded ones in ratings_reviews.json). Every call needs the Bearer token of /auth/bind. A posted review is
 * counted at once, listed publicly only after it has been shown to its author once as "pending".
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object RatingsStub {
    private val gson = Gson()

    class Tag(val name: String = "", val sentiment: String = "", val count: Int = 0)
    class Teacher(
        val name: String = "", val department: String = "", val overall: Double? = null,
        val teaching: Double? = null, val attendance: Double? = null, val grading: Double? = null,
        val count: Int = 0, val tags: List<Tag> = emptyList(),
    )
    class Course(val name: String = "", val code: String = "", val department: String = "", val teachers: List<String> = emptyList())
    class Review(
        val id: Int, val user: String, val type: String, val key: String, val name: String,
        var score: Int, var content: String?, var dims: List<Double?>, var tags: List<String>,
        var status: String, val createdAt: String, var updatedAt: String,
    )

    private var teachers = mapOf<String, Teacher>()
    private var courses = mapOf<String, Course>()
    private val reviews = mutableListOf<Review>()
    private var nextId = 1

    /** Words a review may not contain (CONTENT_BLOCKED). */
    private val blocked = listOf("代考", "刷分", "加微信")

    init { reset() }

    @Synchronized
    fun reset() {
        teachers = gson.fromJson(StubServer.data("ratings_teachers.json"), Array<Teacher>::class.java).associateBy { norm(it.name) }
        courses = gson.fromJson(StubServer.data("ratings_courses.json"), Array<Course>::class.java).associateBy { norm(it.name) }
        reviews.clear(); nextId = 1; enabled = true
        JsonParser.parseString(StubServer.data("ratings_reviews.json")).asJsonArray.forEach { e ->
            val o = e.asJsonObject
            val r = newReview(o.get("user").asString, o.get("targetType").asString, o.get("name").asString, o, o.get("createdAt").asString)
            r.status = "visible"
            reviews += r
        }
    }

    /** The server's form of a target key: spaces folded, full-width brackets made half-width, "*" dropped. */
    fun norm(name: String): String = name.trim().replace(Regex("\\s+"), " ")
        .replace('（', '(').replace('）', ')').replace("*", "").replace("＊", "").trim()

    @Synchronized
    fun handle(ex: StubExchange, path: String) {
        val user = ControlPlaneStub.userOf(ex) ?: return ex.json("""{"error":"UNAUTHORIZED"}""", 401)
        val q = ex.query
        when {
            path == "/ratings" && ex.method == "POST" -> post(ex, user)
            path == "/ratings/aggregate" -> ex.json(gson.toJson(mapOf("items" to
                q["keys"].orEmpty().split(',').map { norm(it) }.filter { it.isNotEmpty() }.distinct()
                    .mapNotNull { if (q["type"] == "teacher") teacherAgg(it) else courseAgg(it) })))
            path == "/ratings/list" -> ex.json(gson.toJson(page(q["type"].orEmpty(), norm(q["key"].orEmpty()), q["page"]?.toIntOrNull() ?: 1)))
            path == "/ratings/teachers" -> {
                val query = q["query"].orEmpty().trim()
                val items = teacherKeys().map { teacherView(it) }
                    .filter { query.isEmpty() || it["name"].toString().contains(query, true) || it["department"].toString().contains(query, true) }
                    .sortedByDescending { (it[if (q["sort"] == "count") "totalCount" else q["sort"] ?: "overall"] as? Number)?.toDouble() ?: -1.0 }
                ex.json(gson.toJson(listPage(items, q)))
            }
            path == "/ratings/courses" -> {
                val query = q["query"].orEmpty().trim()
                val items = courseKeys().map { courseView(it) }
                    .filter { query.isEmpty() || listOf("name", "code", "department").any { f -> it[f].toString().contains(query, true) } }
                    .sortedByDescending {
                        when (q["sort"]) {
                            "count" -> (it["ugcCount"] as Int).toDouble()
                            "teacher" -> ((it["teacherRef"] as? Map<*, *>)?.get("overall") as? Double) ?: -1.0
                            else -> (it["overall"] as? Double) ?: -1.0
                        }
                    }
                ex.json(gson.toJson(listPage(items, q)))
            }
            path == "/ratings/teacher-detail" -> {
                val key = norm(q["key"].orEmpty())
                if (key !in teacherKeys()) return ex.json("""{"error":"NOT_FOUND"}""", 404)
                ex.json(gson.toJson(teacherView(key) + mapOf(
                    "courses" to courseKeys().filter { c -> courseTeachers(c).any { norm(it) == key } }.map { c ->
                        courseView(c).filterKeys { it in setOf("key", "name", "code", "overall", "ugcCount") }
                    },
                    "reviews" to page("teacher", key, 1),
                    "myReview" to mine(user, "teacher", key),
                )))
            }
            path == "/ratings/course-detail" -> {
                val key = norm(q["key"].orEmpty())
                if (key !in courseKeys()) return ex.json("""{"error":"NOT_FOUND"}""", 404)
                val v = courseView(key)
                ex.json(gson.toJson(v - "teacherRef" - "teacherCount" + mapOf(
                    "baselineCount" to courseTeachers(key).sumOf { teachers[norm(it)]?.count ?: 0 },
                    "teachers" to courseTeachers(key).map { teacherRef(it) },
                    "reviews" to page("course", key, 1),
                    "myReview" to mine(user, "course", key),
                )))
            }
            else -> ex.json("""{"error":"NOT_FOUND"}""", 404)
        }
    }

    private fun listPage(items: List<Map<String, Any?>>, q: Map<String, String>): Map<String, Any> {
        val limit = q["limit"]?.toIntOrNull() ?: 20
        return mapOf("total" to items.size, "page" to 1, "limit" to limit, "items" to items.take(limit))
    }

    private fun post(ex: StubExchange, user: String) {
        val o = runCatching { JsonParser.parseString(ex.body).asJsonObject }.getOrNull()
            ?: return ex.json("""{"error":"BAD_REQUEST"}""", 400)
        val type = o.str("targetType").orEmpty()
        val key = norm(o.str("targetKey").orEmpty())
        val content = o.str("content")
        val dims = listOf("scoreTeaching", "scoreAttendance", "scoreGrading").map { o.num(it) }
        val error = when {
            !enabled -> "RATING_DISABLED"
            type != "course" && type != "teacher" -> "INVALID_TARGET_TYPE"
            key.isEmpty() -> "TARGET_KEY_REQUIRED"
            o.num("score")?.toInt() !in 1..5 || dims.any { it != null && it !in 1.0..5.0 } -> "INVALID_SCORE"
            (content?.length ?: 0) > 500 -> "CONTENT_TOO_LONG"
            blocked.any { content?.contains(it) == true } -> "CONTENT_BLOCKED"
            else -> null
        }
        if (error != null) return ex.json("""{"error":"$error"}""", 400)
        val now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).take(19)
        val name = o.str(if (type == "course") "courseName" else "teacherName") ?: key
        val r = reviews.find { it.user == user && it.type == type && it.key == key }?.also {
            it.score = o.num("score")!!.toInt(); it.content = content; it.dims = dims
            it.tags = o.tags(); it.status = "pending"; it.updatedAt = now
        } ?: newReview(user, type, name, o, now).also { reviews += it }
        ex.json("""{"ok":true,"id":${r.id},"status":"${r.status}"}""")
    }

    /** Set to false to answer posts with RATING_DISABLED. */
    @Volatile var enabled = true

    private fun newReview(user: String, type: String, name: String, o: JsonObject, at: String) = Review(
        nextId++, user, type, norm(name), name.trim(), o.num("score")!!.toInt(), o.str("content"),
        listOf("scoreTeaching", "scoreAttendance", "scoreGrading").map { o.num(it) }, o.tags(), "pending", at, at,
    )

    private fun JsonObject.str(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.num(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asDouble
    private fun JsonObject.tags() = getAsJsonArray("tags")?.map { it.asString }.orEmpty()

    private fun counted(type: String, key: String) =
        reviews.filter { it.type == type && it.key == key && (it.status == "visible" || it.status == "pending") }

    private fun page(type: String, key: String, page: Int): Map<String, Any> {
        val all = counted(type, key)
        val shown = all.filter { it.status == "visible" }.sortedByDescending { it.updatedAt }
        return mapOf("total" to all.size, "page" to page, "limit" to 20, "items" to shown.drop((page - 1) * 20).take(20).map {
            mapOf("id" to it.id, "score" to it.score, "content" to it.content, "author" to "匿名同学", "createdAt" to it.updatedAt)
        })
    }

    /** The caller's own review; shown once as pending, it is then public. */
    private fun mine(user: String, type: String, key: String): Map<String, Any?>? {
        val r = reviews.find { it.user == user && it.type == type && it.key == key } ?: return null
        val view = mapOf("id" to r.id, "status" to r.status, "score" to r.score, "content" to r.content,
            "rejectReason" to null, "createdAt" to r.createdAt, "updatedAt" to r.updatedAt)
        if (r.status == "pending") r.status = "visible"
        return view
    }

    private fun avg(values: List<Double>) = if (values.isEmpty()) null else values.average()

    /** Baseline and review values weighted by their numbers of people. */
    private fun mixed(base: Double?, baseCount: Int, ugc: List<Double>): Double? = when {
        base == null -> avg(ugc)
        else -> (base * baseCount + ugc.sum()) / (baseCount + ugc.size)
    }

    private fun tagCounts(base: List<Tag>, rs: List<Review>): List<Map<String, Any>> {
        val m = LinkedHashMap<String, Int>()
        base.forEach { m[it.name] = (m[it.name] ?: 0) + it.count }
        rs.flatMap { it.tags }.forEach { m[it] = (m[it] ?: 0) + 1 }
        return m.entries.sortedByDescending { it.value }.map { mapOf("name" to it.key, "count" to it.value) }
    }

    private fun teacherKeys() = (teachers.keys + reviews.filter { it.type == "teacher" }.map { it.key }).distinct()
    private fun courseKeys() = (courses.keys + reviews.filter { it.type == "course" }.map { it.key }).distinct()
    private fun courseTeachers(key: String) = courses[key]?.teachers.orEmpty()

    private fun teacherView(key: String): Map<String, Any?> {
        val b = teachers[key]
        val rs = counted("teacher", key)
        val baseCount = b?.count ?: 0
        return mapOf(
            "key" to key, "name" to (b?.name ?: reviews.first { it.type == "teacher" && it.key == key }.name),
            "department" to (b?.department ?: ""),
            "overall" to mixed(b?.overall, baseCount, rs.map { it.score.toDouble() }),
            "teaching" to mixed(b?.teaching, baseCount, rs.mapNotNull { it.dims[0] }),
            "attendance" to mixed(b?.attendance, baseCount, rs.mapNotNull { it.dims[1] }),
            "grading" to mixed(b?.grading, baseCount, rs.mapNotNull { it.dims[2] }),
            "ugcCount" to rs.size, "baselineCount" to baseCount, "totalCount" to baseCount + rs.size,
            "tags" to tagCounts(b?.tags.orEmpty(), rs),
            "courseCount" to courses.values.count { c -> c.teachers.any { norm(it) == key } },
            "hasBaseline" to (b != null),
        )
    }

    private fun teacherRef(name: String): Map<String, Any?> {
        val v = teacherView(norm(name))
        return mapOf("name" to name, "overall" to v["overall"], "count" to v["totalCount"])
    }

    private fun courseView(key: String): Map<String, Any?> {
        val c = courses[key]
        val rs = counted("course", key)
        val refs = courseTeachers(key).filter { norm(it) in teacherKeys() }.map { teacherRef(it) }
        val top = refs.maxByOrNull { it["count"] as Int }
        return mapOf(
            "key" to key, "name" to (c?.name ?: reviews.first { it.type == "course" && it.key == key }.name),
            "code" to (c?.code ?: ""), "department" to (c?.department ?: ""),
            "overall" to (avg(rs.map { it.score.toDouble() }) ?: top?.get("overall")),
            "ugcCount" to rs.size, "teacherRef" to top, "teacherCount" to refs.size,
            "tags" to tagCounts(emptyList(), rs), "hasBaseline" to courseTeachers(key).any { norm(it) in teachers },
        )
    }

    /** Baseline of one teacher as the aggregate's TeacherAgg. */
    private fun teacherAggOf(name: String): Map<String, Any?>? = teachers[norm(name)]?.let { t ->
        mapOf("name" to t.name, "department" to t.department, "overall" to t.overall, "teaching" to t.teaching,
            "attendance" to t.attendance, "grading" to t.grading, "count" to t.count,
            "tags" to t.tags.map { mapOf("name" to it.name, "sentiment" to it.sentiment, "count" to it.count) })
    }

    private fun ugc(type: String, key: String): Map<String, Any?> {
        val rs = counted(type, key)
        return mapOf("key" to key, "ugcAvg" to avg(rs.map { it.score.toDouble() }), "ugcCount" to rs.size)
    }

    private fun teacherAgg(key: String): Map<String, Any?>? {
        if (key !in teacherKeys()) return null
        return ugc("teacher", key) + mapOf("baseline" to teacherAggOf(key), "teachers" to emptyList<Any>())
    }

    private fun courseAgg(key: String): Map<String, Any?>? {
        if (key !in courseKeys()) return null
        return ugc("course", key) + mapOf("baseline" to null, "teachers" to courseTeachers(key).mapNotNull { teacherAggOf(it) })
    }
}
