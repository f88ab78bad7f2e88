/*
 * Handles the user's own timetable once it loads. It publishes the timetable, saves it with the
 * student name to WidgetPrefs, refreshes the next-class widget and reschedules the class reminder.
 * On an error it only logs, so the previous timetable stays in place.
 */
package com.peldalia.qiangke.data.repository

import android.util.Log

import com.peldalia.qiangke.data.model.MyCourse

private const val TAG = "QiangKe-Repo"

class LoadMyTimetableCallback : CourseApiRepository.MyTimetableCallback {
            override fun onLoaded(courses: List<MyCourse>) {
                CourseRepository._myTimetable.value = courses
                // 小组件与上课提醒读 WidgetPrefs：课表与姓名落盘，刷新小组件并重排提醒
                com.peldalia.qiangke.QiangKeApp.appContext.let { c ->
                    com.peldalia.qiangke.widget.WidgetPrefs.saveTimetable(c, courses)
                    // The name is whatever studentInfo holds at this moment; it is not fetched
                    // here.
                    com.peldalia.qiangke.widget.WidgetPrefs.saveName(c, CourseRepository.studentInfo.value.name)
                    com.peldalia.qiangke.widget.NextClassWidgetProvider.pushUpdate(c)
                    com.peldalia.qiangke.notify.NotifyAlarmScheduler.rescheduleClassReminder(c)
                }
                Log.d(TAG, "我的课表已更新: ${courses.size} 门")
            }
            override fun onError(message: String) {
                Log.e(TAG, "加载我的课表失败: $message")
            }
        }
