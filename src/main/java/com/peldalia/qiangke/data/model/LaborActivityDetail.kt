/*
 * Wraps one activity with its content text and sign items, both empty by default.
 */
package com.peldalia.qiangke.data.model

data class LaborActivityDetail(
    val activity: LaborActivity,
    val content: String = "",
    val signItems: List<LaborSignItem> = emptyList(),
)
