/*
 * Turns course names and codes into comparison keys by removing ASCII and full-width spaces and
 * uppercasing, then checks whether a Course's code or name appears among the keys built from plan
 * courses, optionally limited to one category.
 */
package com.peldalia.qiangke.util

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.PlanCourse

object PlanCourseMatcher {
    fun key(raw: String): String {
        return raw.replace(" ", "").replace("　", "").uppercase()
    }

    fun keysOf(planCourses: List<PlanCourse>): Set<String> {
        return planCourses
            .flatMap { listOf(key(it.name), key(it.code)) }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    fun keysForCategory(planCourses: List<PlanCourse>, category: String): Set<String> {
        // "全部" yields no keys, and matches returns false for an empty set.
        if (category == "全部") return emptySet()
        return keysOf(
            planCourses.filter {
                CourseCategoryNormalizer.matches(it.category, category)
            },
        )
    }

    fun matches(course: Course, keys: Set<String>): Boolean {
        if (keys.isEmpty()) return false
        val code = key(course.courseCode)
        val name = key(course.name)
        return (code.isNotEmpty() && keys.contains(code)) ||
            (name.isNotEmpty() && keys.contains(name))
    }
}
