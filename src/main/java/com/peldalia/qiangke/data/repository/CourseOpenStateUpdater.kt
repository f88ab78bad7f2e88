/*
 * Forwards a course's new open state unchanged to CourseRepository.updateOpenState.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.data.model.OpenState

val courseOpenStateUpdater: (String, OpenState) -> Unit = { courseId, state ->
    CourseRepository.updateOpenState(courseId, state)
}
