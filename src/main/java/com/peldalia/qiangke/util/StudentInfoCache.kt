/*
 * Caches each student's info as one JSON file in the app files directory, wrapped with the time it
 * was saved. Reads run synchronously on the caller's thread. Writes go to a single daemon thread,
 * so they complete in the order they were submitted. An entry with an empty name and no credits is
 * skipped on save and returns null on load.
 */
package com.peldalia.qiangke.util

import android.util.Log
import com.peldalia.qiangke.QiangKeApp
import com.peldalia.qiangke.data.model.StudentInfo
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 学生个人信息的本地文件缓存(按学号分文件, 后台单线程写入)。
 */
object StudentInfoCache {
    private const val TAG = "QiangKe-Cache"
    private val gson = Gson()
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "student-info-cache-writer").apply { isDaemon = true }
    }

    private data class Payload(
        val savedAt: Long,
        val info: StudentInfo
    )

    private fun file(studentId: String): File {
        /**
         * Every character other than an ASCII letter or digit becomes an underscore, so
         * "2021/01-A" maps to student_info_2021_01_A.json.
         */
        val safeId = studentId.replace(Regex("[^0-9A-Za-z]"), "_")
        return File(QiangKeApp.appContext.filesDir, "student_info_$safeId.json")
    }

    fun load(studentId: String): StudentInfo? {
        if (studentId.isBlank()) return null
        val cacheFile = file(studentId)
        if (!cacheFile.exists()) return null
        return try {
            // Gson returns null for an empty file, and the ?. chain turns that into null. Parse
            // errors are logged and also give null.
            gson.fromJson(cacheFile.readText(), Payload::class.java)?.info
                ?.takeIf { it.name.isNotEmpty() || it.hasCredits }
        } catch (e: Exception) {
            Log.w(TAG, "学生信息缓存解析失败: ${e.message}")
            null
        }
    }

    fun save(studentId: String, info: StudentInfo) {
        if (studentId.isBlank() || (info.name.isEmpty() && !info.hasCredits)) return
        val cacheFile = file(studentId)
        // The timestamp is taken on the caller's thread when save is called, not when the write
        // runs.
        val payload = Payload(System.currentTimeMillis(), info)
        writer.execute {
            try {
                // 先写临时文件再改名, 改名失败时直接覆盖目标文件
                val tmp = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
                tmp.writeText(gson.toJson(payload))
                // If the rename fails, the target is overwritten directly and the temp file is
                // removed.
                if (!tmp.renameTo(cacheFile)) {
                    cacheFile.writeText(gson.toJson(payload))
                    tmp.delete()
                }
                // Integer division means a file under 1024 bytes logs as 0KB.
                Log.d(TAG, "学生信息缓存已写入 (${cacheFile.length() / 1024}KB)")
            } catch (e: Exception) {
                Log.w(TAG, "学生信息缓存写入失败: ${e.message}")
            }
        }
    }

    fun clear(studentId: String) {
        if (studentId.isBlank()) return
        runCatching { file(studentId).delete() }
    }
}
