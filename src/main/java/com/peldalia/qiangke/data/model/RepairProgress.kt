/*
 * One progress step of a repair: its stage, its time and a description.
 */
package com.peldalia.qiangke.data.model

data class RepairProgress(
    val stage: String,
    val time: String,
    val desc: String
)
