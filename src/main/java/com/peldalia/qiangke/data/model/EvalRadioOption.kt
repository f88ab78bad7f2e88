package com.peldalia.qiangke.data.model

/**
 * 评教单选选项
 */
data class EvalRadioOption(
    val value: String,
    val label: String,
    val weight: Double
)
