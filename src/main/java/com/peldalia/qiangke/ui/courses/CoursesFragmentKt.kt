@file:JvmName("CoursesFragmentKt")

package com.peldalia.qiangke.ui.courses

/** 每轮自动预取上限 */
internal const val PREFETCH_PER_PASS = 6

/** 自动预取节流间隔（毫秒） */
internal const val PREFETCH_THROTTLE_MS = 700L

/** 可见窗前回溯项数 */
internal const val VISIBLE_WINDOW_BACK = 8
