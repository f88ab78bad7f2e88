package com.peldalia.qiangke.data.model

import java.util.LinkedHashMap

/** 待评教课程及其表单字段 */
data class PreparedEvaluation(
    val courseKey: String,
    val courseName: String,
    val teacherName: String,
    val questionnaireName: String,
    val form: LinkedHashMap<String, String>
)
