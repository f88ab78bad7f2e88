/*
 * Groups a training plan's name with its major and grade strings.
 */
package com.peldalia.qiangke.data.model

data class TrainingPlanInfo(
    val planName: String,
    val majorName: String,
    val grade: String
)
