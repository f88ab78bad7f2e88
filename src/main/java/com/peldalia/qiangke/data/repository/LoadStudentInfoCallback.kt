/*
 * Applies student-info results tagged with the sequence number of the load that asked for them. If
 * CourseRepository.studentInfoLoadSeq has moved on, both results and errors are dropped, so only
 * the newest load takes effect.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log

import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.data.model.mergeWith
import com.peldalia.qiangke.util.StudentInfoCache

private const val TAG = "QiangKe-Repo"

class LoadStudentInfoCallback(private val seq: Int) : CourseApiRepository.StudentInfoCallback {
            override fun onInfoLoaded(info: StudentInfo) {
                // 忽略已过期的加载请求结果
                if (seq != CourseRepository.studentInfoLoadSeq) return
                // A result with an empty name is ignored. Otherwise it is merged over the current
                // info, timestamped, published and cached under the current student id.
                if (info.name.isNotEmpty()) {
                    val merged = CourseRepository._studentInfo.value.mergeWith(info)
                    CourseRepository.studentInfoLoadedAt = System.currentTimeMillis()
                    CourseRepository.publishStudentInfo(merged)
                    StudentInfoCache.save(CourseRepository.currentStudentId, merged)
                }
            }
            override fun onError(message: String) {
                if (seq != CourseRepository.studentInfoLoadSeq) return
                Log.e(TAG, "加载学生信息失败: $message")
            }
        }
