/*
 * Adapts the fragment's showCourseDetailSheet into a plain (Course) -> Unit function, delegating
 * through a bound reference captured at construction.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.Course

internal class CourseDetailSheetCallback(private val receiver: CoursesFragment) : (Course) -> Unit by receiver::showCourseDetailSheet
