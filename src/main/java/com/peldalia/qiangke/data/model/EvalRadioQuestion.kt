package com.peldalia.qiangke.data.model

/**
 * 评教单选题
 */
data class EvalRadioQuestion(
    val name: String,
    val options: List<EvalRadioOption>
)
