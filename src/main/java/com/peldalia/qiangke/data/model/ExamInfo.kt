/*
 * Holds one exam's course, date, time, place and type as strings.
 */
package com.peldalia.qiangke.data.model

data class ExamInfo(
    val courseName: String,
    val examDate: String,
    val examTime: String,
    val examLocation: String,
    val examType: String
)
