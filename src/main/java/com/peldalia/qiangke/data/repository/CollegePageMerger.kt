/*
 * Handles a fetched student-record page body by parsing it with parseStudentInfo for the stored
 * studentId, then passes the merged StudentInfo to callback.onInfoLoaded.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log
import com.peldalia.qiangke.data.model.StudentInfo
import com.peldalia.qiangke.data.repository.CourseApiRepository.StudentInfoCallback
import com.peldalia.qiangke.data.repository.CourseApiRepository.parseStudentInfo
import org.jsoup.Jsoup

internal class CollegePageMerger(
    private val info: StudentInfo,
    private val callback: StudentInfoCallback
) : (String) -> Unit {
    override fun invoke(body: String) {
        // Only the first 1500 characters of visible text are logged; a page without a body logs an
        // empty string.
        val bodyText = Jsoup.parse(body).body()?.text()?.take(1500) ?: ""
        Log.d("QiangKe-JWC", "学籍页 bodyText 前1500: $bodyText")
        val extra = parseStudentInfo(body, info.studentId)
        Log.d("QiangKe-JWC", "学院补充(学籍页): 学院=${extra.college}, 年级=${extra.grade}, 专业=${extra.major}")
        // Values already in info win, and parsed values fill only empty fields. For example, an
        // empty college takes extra.college, but a non-empty grade stays as it was.
        callback.onInfoLoaded(
            info.copy(
                college = info.college.ifEmpty { extra.college },
                grade = info.grade.ifEmpty { extra.grade },
                major = info.major.ifEmpty { extra.major }
            )
        )
    }
}
