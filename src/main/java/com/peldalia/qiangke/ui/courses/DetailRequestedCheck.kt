package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.Course
import com.peldalia.qiangke.data.repository.CourseApiRepository

/**
 * 构造"详情是否已请求过"判定：按课程 id 查询 CourseApiRepository。
 */
internal fun buildDetailRequestedCheck(): (Course) -> Boolean =
    { CourseApiRepository.detailAlreadyRequested(it.id) }
