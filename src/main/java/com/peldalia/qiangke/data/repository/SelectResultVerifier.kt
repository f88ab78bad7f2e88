/*
 * Confirms a submitted course selection by reading the current selected-course results, and
 * reports the outcome through the SelectCallback. It runs as a callback on the raw JSON and its
 * parsed timetable. It compares the entry for key with CourseApiRepository.selectedBaseline, the
 * shared snapshot taken before submission. Success needs the key to be present now, absent from
 * the baseline, and marked isSelected. If the key is missing on the first attempt,
 * verifySelectResult is called again with attempt + 1.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.util.MyTimetableParser

/**
 * 回查选课结果，确认是否真正选中：
 * 结果中出现本次教学班（key）、提交前基线 selectedBaseline 中没有该 key、且状态确实是选中(isSelected)，才判成功。
 * 第 1 次未见则再查一轮；两轮未见、基线缺失、提交前已存在、状态非选中都按失败处理。
 */
internal class SelectResultVerifier (private val course:Course, private val attempt:Int, private val callback:CourseApiRepository.SelectCallback, private val key:String) :(String,MyTimetableParser.ParseResult)->Unit{
    override operator fun invoke(json: String, parsed: MyTimetableParser.ParseResult) {
        // When the response structure is not recognised, the result is null, and verifyUnavailable
        // handles it with the same attempt number instead of a guessed outcome.
        val results = CourseApiRepository.trustedSelectedEntries(json, parsed)
        if (results == null) {
            CourseApiRepository.verifyUnavailable(course, attempt, "选课结果结构无法识别", callback)
            return
        }
        val newMap = results.associateBy { it.key }
        val match = newMap[key]
        // 提交前基线
        val baseline = CourseApiRepository.selectedBaseline
        // The order of the branches matters. A missing match triggers a retry even when there is
        // no baseline, and the later branches can rely on match being non-null. For example,
        // attempt 1 with no match calls verifySelectResult(course, 2, …), while attempt 2 with no
        // match fails.
        when {
            // 未见本次课程：第 1 次再查一轮，否则判失败
            match == null -> if (attempt < 2) {
                Log.d("QiangKe-JWC", "回查第 $attempt 次未见 $key，延迟后再查")
                CourseApiRepository.verifySelectResult(course, attempt + 1, callback)
            } else {
                Log.w("QiangKe-JWC", "回查两轮未见 $key：队列未确认（未开课/名额竞争失败/同名课程限制）")
                callback.onFailed(course.id, "已提交选课队列，但未在选课结果中确认，按未成功处理；请刷新课表或稍后重试")
            }
            baseline == null -> {
                // 无提交前基线→无法分辨本次提交是否真把此教学班选上。
                // 宁可保守报失败，也不能因"结果中有此班"就认为本次提交成功（否则重复/冲突选课会假成功）。
                Log.w("QiangKe-JWC", "回查见 $key 但无提交前基线，无法判定是否本次选上")
                callback.onFailed(course.id, "选课结果中已有该教学班，但未取得提交前状态、无法确认是本次选上，请自行核对课表")
            }
            // 键命中但提交前在基线里 → 并非本次新增（重复提交），不可判成功
            baseline.containsKey(key) -> {
                Log.w("QiangKe-JWC", "该教学班提交前就已在选课结果中（$key），本次提交未产生变化")
                callback.onFailed(course.id, "该教学班提交前就已在你的选课结果中，本次提交未产生变化（可能重复提交）")
            }
            else -> if (!match.isSelected) {
                // 键命中但状态不是选中 → 不判成功，按失败处理
                Log.w("QiangKe-JWC", "回查 $key 已出现但状态不是选中：code=${match.statusCode} name=${match.statusName}")
                callback.onFailed(course.id, "已提交选课队列，教务状态：${match.statusName.ifBlank { match.statusCode }}（未确认为选中），请刷新课表核对")
            } else {
                Log.d("QiangKe-JWC", "回查确认新增选中: $key（状态=${match.statusCode}）")
                callback.onSuccess(course.id, "选课成功，已确认选中")
            }
        }
    }
}
