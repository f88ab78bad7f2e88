/*
 * Holds loaded course details in a concurrent map, one entry per trimmed course and sequence code
 * pair.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.CourseDetail
import java.util.concurrent.ConcurrentHashMap

/** 已加载的课程详情，按「课程号@课序号」缓存。 */
object CourseDetailCache {

    private val details = ConcurrentHashMap<String, CourseDetail>()

    fun put(courseCode: String, courseSequenceCode: String, detail: CourseDetail) {
        // A later put for the same trimmed pair replaces the earlier detail.
        details["${courseCode.trim()}@${courseSequenceCode.trim()}"] = detail
    }
}
