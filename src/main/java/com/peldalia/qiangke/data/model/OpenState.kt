/*
 * Lists five open states for a course, from unknown through scheduling and pool states.
 */
package com.peldalia.qiangke.data.model

/**
 * 课程开放状态。
 */
enum class OpenState {
    UNKNOWN,
    SCHEDULED,
    NOT_SCHEDULED,
    POOL_OPEN,
    POOL_ABSENT,
}
