/*
 * Thin entry point that passes a JSON body straight to CourseApiRepository.parseJsonCourseList and
 * returns its list.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.Course

/** 课程课表检索的 JSON 回包（records 数组）解析为课程列表。 */
object JsonCourseParser {

    fun parseFromJson(body: String): List<Course> = CourseApiRepository.parseJsonCourseList(body)
}
