package com.peldalia.qiangke.data.model

/**
 * 评教文本题
 */
data class EvalTextQuestion(
    val name: String,
    val label: String,            // 问题描述
    val isRequired: Boolean
)
