/*
 * Function object that forwards a timetable failure message unchanged to the callback's onError.
 */
package com.peldalia.qiangke.data.repository

/** [CourseApiRepository.loadMyTimetable] 失败回调：转交错误信息。 */
internal class MyTimetableFailed(
    private val callback: CourseApiRepository.MyTimetableCallback,
) : (String) -> Unit {
    override fun invoke(message: String) {
        callback.onError(message)
    }
}
