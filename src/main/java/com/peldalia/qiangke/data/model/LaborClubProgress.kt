/*
 * Holds a score and a percent from which the finish count and completion flag are derived; for
 * example, 57 gives a finishCount of 5 through integer division.
 */
package com.peldalia.qiangke.data.model

/**
 * 活动课进度（积分进度）。
 */
data class LaborClubProgress(
    /** 积分完成值 */
    val score: Double = 0.0,
    /** 进度百分比（0-100） */
    val progressPercent: Int = 0,
    /** 原始响应 */
    val raw: String = ""
) {
    /** 完成活动课次数 = 进度/10（向下取整） */
    val finishCount: Int
        get() = (progressPercent / 10)

    /**
     * This is true from 100 upward, including any percent above 100.
     */
    val isCompleted: Boolean
        get() = progressPercent >= 100
}
