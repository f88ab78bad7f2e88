/*
 * Holds one labor activity's details, schedule, enrolment counts and sign items, and derives
 * overall sign-in progress from the sign item list.
 */
package com.peldalia.qiangke.data.model

data class LaborActivity(
    val id: String,
    val title: String,
    val clubName: String = "",
    val activityTime: String = "",
    val location: String = "",
    val hours: Double = 0.0,
    val status: String = "",
    val signed: Boolean = false,
    val joined: Boolean = false,
    val currentCount: Int = 0,
    val totalCount: Int = 0,
    val defaultSign: String = "默认签到",
    val description: String = "",
    val startAt: String = "",
    val endAt: String = "",
    val signUpStartAt: String = "",
    val signUpEndAt: String = "",
    val signItems: List<LaborSignItem> = emptyList()
) {
    /**
     * False when there are no sign items, since all() alone would return true on an empty list.
     */
    val allSigned: Boolean get() = signItems.isNotEmpty() && signItems.all { it.isSign }
    val signedCount: Int get() = signItems.count { it.isSign }
}
