/*
 * Maps a Course to its name as a CharSequence transform.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.Course

/** 将课程名称格式化为 CharSequence */
object CourseNameFormatter : (Course) -> CharSequence {
    override fun invoke(it: Course): CharSequence = it.name
}
