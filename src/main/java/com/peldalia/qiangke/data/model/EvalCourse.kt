/*
 * Immutable value for one course-teacher evaluation entry, its questionnaire and a done flag.
 */
package com.peldalia.qiangke.data.model

data class EvalCourse(
    val courseName: String,
    val teacherName: String,
    val courseSeqNo: String,
    val evalContentNo: String,
    val teacherNo: String,
    val questionnaireCode: String,
    val questionnaireName: String,
    val evaluated: Boolean
) {
    /**
     * Recomputed on each read; e.g. content E1, sequence S2, teacher T3 give "E1-S2-T3".
     */
    val key: String get() = "$evalContentNo-$courseSeqNo-$teacherNo"
}
