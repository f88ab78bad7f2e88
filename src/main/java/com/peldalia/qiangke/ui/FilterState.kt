/*
 * Holds all search, filter and sort choices as one immutable value. Every field has a default, so
 * FilterState() gives the starting choices, and copy makes changes.
 */
package com.peldalia.qiangke.ui

import com.peldalia.qiangke.data.model.Priority

data class FilterState(
    val searchQuery: String = "",
    val category: String = "全部",
    val priority: Priority? = null,
    val creditFilter: String = "全部",
    val ratingFilter: String = "全部",
    val teacherQuery: String = "",
    val codeQuery: String = "",
    val campus: String = "全部",
    val showExcluded: Boolean = false,
    val timeDay: String = "全部",
    val timePeriod: String = "全部",
    val timeWeeks: String = "全部",
    val avoidConflicts: Boolean = false,
    val planUnpassedOnly: Boolean = false,
    val openStateFilter: String = "本学期开课",
    val sortBy: String = "priority",
)
