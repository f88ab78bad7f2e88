/*
 * Keeps only the newest search-open request in a StateFlow, since each call overwrites the last
 * one, so collectors may skip earlier requests.
 */
package com.peldalia.qiangke.ui.courses

import com.peldalia.qiangke.data.model.Course
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 轻量事件总线：请求打开课程搜索，并可预填指定 Course。
 * 订阅方收集 [pending] 中的最新请求。
 */
object CourseFocusBus {

    data class Request(val course: Course?)

    val pending = MutableStateFlow<Request?>(null)

    /** 非阻塞触发，只保留最新一条请求。 */
    fun openSearch(course: Course? = null) {
        /**
         * StateFlow drops equal values, so repeating the same course while that request is still
         * pending emits nothing new.
         */
        pending.value = Request(course)
    }
}
