/*
 * Pairs a teacher name with a nullable overall score and a count that defaults to zero.
 */
package com.peldalia.qiangke.data.remote

data class TeacherRefItem(
    val name: String = "",
    val overall: Double? = null,
    val count: Int = 0,
)
