package com.peldalia.qiangke.data.model

/**
 * 评教问卷数据结构
 */
data class EvalQuestionnaire(
    val title: String,
    val tokenValue: String,                  // 表单 token
    val questionnaireCode: String,           // 问卷编码
    val evaluatedPeopleNumber: String,
    val evaluationContent: String,
    val radioQuestions: List<EvalRadioQuestion>,
    val textQuestions: List<EvalTextQuestion>
)
