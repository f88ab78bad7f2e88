/*
 * Starts three coroutines in the receiver scope that keep the fragment's Today view current.
 * Timetable changes redraw the next course and chips, a student name that is not blank redraws the
 * greeting, and a timer loop redraws hero and course sections from the latest timetable value.
 */
package com.peldalia.qiangke.ui.today

import com.peldalia.qiangke.data.repository.CourseRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun CoroutineScope.observeToday(fragment: TodayFragment) {
        launch {
            CourseRepository.myTimetable.collect { list ->
                fragment.renderNextCourse(list)
                fragment.renderTodayChips(list)
            }
        }

        launch {
            CourseRepository.studentInfo.collect { info ->
                if (info.name.isNotBlank()) fragment.renderGreet()
            }
        }

        // Refreshes the countdown every 30 seconds
        launch {
            while (true) {
                // The delay comes first, so the first timed redraw happens 30 seconds after
                // launch, and cancelling the scope ends the loop here.
                delay(30_000L)
                fragment.renderHero()
                fragment.renderNextCourse(CourseRepository.myTimetable.value)
                fragment.renderTodayChips(CourseRepository.myTimetable.value)
            }
        }
}
