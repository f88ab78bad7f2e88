/*
 * Keeps a per-student JSON snapshot of catalog-level course fields on disk, bound to the term
 * active when it was written. save maps each Course to Cached, wraps the list in a Payload, and
 * queues the write on one daemon thread. load rebuilds Course objects only while the stored term
 * equals CourseApiRepository.activeTerm. Writes are asynchronous, so a load right after save may
 * still read the previous file.
 */
package com.peldalia.qiangke.util

import android.util.Log
import com.peldalia.qiangke.QiangKeApp
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.Priority
import com.peldalia.qiangke.data.repository.CourseApiRepository
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.Executors

/**
 * 选课中心"课程目录"本机 JSON 缓存。
 *
 * 设计：
 *  - 仅目录级字段（课号/序号/名称/教师/学分/类别/校区/时间/地点/容量/选课人数）。
 *  - 按学号命名文件（`course_cache_<sid>.json`），内含学期；学期与当前不一致时忽略缓存。
 *  - 原子写（先写 .tmp 再 rename）+ 单线程后台写；损坏/不存在一律返回空（不抛）。
 */
object CourseCacheStore {

    private const val TAG = "QiangKe-Cache"
    private val gson = Gson()
    /** 单线程后台写：保证写入顺序 + 不阻塞调用方。 */
    private val writer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "course-cache-writer").apply { isDaemon = true }
    }

    // ---- 缓存载体 ----
    private data class Cached(
        val code: String,        // courseCode
        val seq: String,         // jwc 序号（courseId = "jwc_${code}_${seq}"）
        val name: String,
        val teacher: String,
        val credits: Float,
        val category: String,
        val campus: String,
        val schedule: String,
        val location: String,
        val capacity: Int,
        val enrolled: Int,
    ) {
        /**
         * Fields that are not cached get fixed values (priority NORMAL, zero numbers, empty
         * string), so a rebuilt course differs from the live one there.
         */
        fun toCourse(): Course = Course(
            "jwc_${code}_$seq",   // 复建稳定 id
            name, teacher, credits, category, Priority.NORMAL, campus,
            code, capacity, enrolled, 0.0f, 0,
            schedule, location, "",
        )
    }

    private data class Payload(
        val term: String,
        val savedAt: Long,
        val courses: List<Cached>,
    )

    private fun file(studentId: String): File {
        /**
         * Every character outside ASCII letters and digits becomes an underscore, e.g. "2021-01/a"
         * gives course_cache_2021_01_a.json.
         */
        val safe = studentId.replace(Regex("[^0-9A-Za-z]"), "_") // 防路径穿越/非法字符
        return File(QiangKeApp.appContext.filesDir, "course_cache_$safe.json")
    }

    /** 读该学号的缓存；无文件/损坏/学期不一致一律返回空（调用方当"未缓存"处理）。 */
    fun load(studentId: String): List<Course> {
        if (studentId.isBlank()) return emptyList()
        val f = file(studentId)
        if (!f.exists()) return emptyList()
        return try {
            // Gson returns null for empty input, which is handled as no cache.
            val payload = gson.fromJson(f.readText(), Payload::class.java) ?: return emptyList()
            // On a term mismatch the method returns nothing rather than old-term courses.
            if (payload.term != CourseApiRepository.activeTerm) {
                Log.d(TAG, "缓存学期 ${payload.term} 与当前 ${CourseApiRepository.activeTerm} 不一致，忽略缓存")
                return emptyList()
            }
            payload.courses.map { it.toCourse() }
        } catch (e: Exception) {
            Log.w(TAG, "课程缓存解析失败: ${e.message}")
            emptyList()
        }
    }

    /** 把当前目录写盘（绑定当前学期 + 该学号，后台原子写）。空列表不写（不覆盖已有缓存）。 */
    fun save(studentId: String, courses: List<Course>) {
        // Skipping an empty list keeps the last non-empty cache on disk.
        if (studentId.isBlank() || courses.isEmpty()) return
        val payload = Payload(
            term = CourseApiRepository.activeTerm,
            savedAt = System.currentTimeMillis(),
            courses = courses.map {
                Cached(
                    code = it.courseCode,
                    seq = it.id.removePrefix("jwc_${it.courseCode}_"),
                    name = it.name, teacher = it.teacher, credits = it.credits, category = it.category,
                    campus = it.campus,
                    schedule = it.schedule, location = it.location, capacity = it.capacity, enrolled = it.enrolled,
                )
            },
        )
        val f = file(studentId)
        // Writes run one at a time in submission order, so a later save lands after an earlier
        // one.
        writer.execute {
            try {
                val tmp = File(f.parentFile, "${f.name}.tmp")
                tmp.writeText(gson.toJson(payload))
                // Writing the .tmp first leaves the old file intact until the rename replaces it;
                // if the rename fails, the file is written directly and the temp file removed.
                if (!tmp.renameTo(f)) {           // rename 失败则降级直写
                    f.writeText(gson.toJson(payload))
                    tmp.delete()
                }
                Log.d(TAG, "课程缓存已写入 ${courses.size} 门 (${f.length() / 1024}KB)")
            } catch (e: Exception) {
                Log.w(TAG, "课程缓存写入失败: ${e.message}")
            }
        }
    }

    /** 清该学号的缓存。 */
    fun clear(studentId: String) {
        if (studentId.isBlank()) return
        runCatching { file(studentId).delete() }
    }
}
