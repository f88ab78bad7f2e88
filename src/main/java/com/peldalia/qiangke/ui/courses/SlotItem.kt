/*
 * Holds one course shown in a timetable cell, with its state flags and, when owned, its timetable
 * entry.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.MyCourse

data class SlotItem(
    val course: Course,
    val selectable: Boolean,
    val inCart: Boolean,
    val mine: Boolean,
    val fromTimetable: Boolean = false,
    val myCourse: com.peldalia.qiangke.data.model.MyCourse? = null
)
