package com.peldalia.qiangke.data.model

import com.peldalia.qiangke.util.ScheduleSlot

/**
 * 学生已选课程。
 * 与抢课用的 [Course] 不同：本类表示"我已选上的课"，附带上课时间。
 *
 * @param name 课程名
 * @param code 课程编号
 * @param seq  课程序号
 * @param teacher 教师名
 * @param credits 学分
 * @param campus 开课校区
 * @param location 上课地点
 * @param slots 上课时间（周几+节次）
 */
data class MyCourse(
    val name: String,
    val code: String,
    val seq: String = "",
    val teacher: String = "",
    val credits: Float = 0f,
    val campus: String = "",
    val location: String = "",
    val slots: List<com.peldalia.qiangke.util.ScheduleSlot> = emptyList(),
) {
    /** 转为抢课页列表所用的 [Course]。 */
    fun toListCourse(): com.peldalia.qiangke.data.model.Course {
        // Index 0 is blank so day 1 maps to 周一; days outside 0..7 fall back to "周<day>".
        val dayName = listOf("", "周一", "周二", "周三", "周四", "周五", "周六", "周日")
        // Example: slots (1, 3-4) and (3, 1-2) give "周一 3-4节 | 周三 1-2节"; no slots give "".
        val time = slots.joinToString(" | ") { s ->
            "${dayName.getOrElse(s.day) { "周${s.day}" }} " +
                "${s.startPeriod}-${s.endPeriod}节"
        }
        // Arguments are positional, so their order must match Course's constructor.
        return com.peldalia.qiangke.data.model.Course(
            "mine-$code-$seq",
            name,
            teacher,
            credits,
            "",
            Priority.NORMAL,
            campus,
            code,
            0,
            0,
            0f,
            0,
            time,
            location,
            "",
        )
    }
}
