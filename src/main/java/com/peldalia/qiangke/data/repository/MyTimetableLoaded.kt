/*
 * Function object called with the raw timetable JSON and its parse result. It logs the course
 * count, runs the selected-entry diagnostics on both, then passes only the parsed courses to the
 * callback.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.util.MyTimetableParser

/**
 * [CourseApiRepository.loadMyTimetable] 课表解析成功回调。
 */
internal class MyTimetableLoaded(
    private val callback: CourseApiRepository.MyTimetableCallback,
) : (String, MyTimetableParser.ParseResult) -> Unit {
    override fun invoke(json: String, parsed: MyTimetableParser.ParseResult) {
        Log.d("QiangKe-JWC", "我的课表解析到 ${parsed.courses.size} 门已排课")
        // 诊断：枚举 selectedEntries，转储 statusCode 分布。
        CourseApiRepository.logSelectedEntriesDiagnostics(json, parsed)
        callback.onLoaded(parsed.courses)
    }
}
