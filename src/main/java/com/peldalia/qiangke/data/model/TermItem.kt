/*
 * Pairs a term's code with its display name and a current-term flag.
 */
package com.peldalia.qiangke.data.model

data class TermItem(
    val termCode: String,
    val termName: String,
    val isCurrent: Boolean = false
)
