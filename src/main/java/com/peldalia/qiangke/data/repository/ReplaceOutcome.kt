/*
 * Result of a one-click course swap: the stage it ended at, a message, and the dropped old course
 * and the selected new course when known.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.model.MyCourse

/** 一键换课的分阶段结果。 */
data class ReplaceOutcome(
    val stage: Stage,
    val message: String,
    /** 退掉的原课。 */
    val oldCourse: MyCourse? = null,
    /** 选上的新课。 */
    val newCourse: Course? = null
) {
    enum class Stage { SUCCESS, DROP_FAILED, SELECT_FAILED }
}
