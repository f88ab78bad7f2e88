/*
 * Interprets the remaining-seat count from the academic system, treating null as unknown.
 */
package com.peldalia.qiangke.util

object CourseSeatRules {
    /** 教务余量明确为 0 才算无座；null 表示未知，不误判 */
    fun hasNoPoolSeats(remaining: Int?): Boolean = remaining != null && remaining <= 0

    /** 有余量且 capacity>0 时反推已选；否则返回 0 */
    fun enrolledFromRemaining(capacity: Int, remaining: Int?): Int =
        if (capacity > 0 && remaining != null && remaining > 0) {
            (capacity - remaining).coerceIn(0, capacity)
        } else {
            // For example, capacity 50 with 12 remaining gives 38. A remaining count of zero or
            // null gives 0.
            0
        }
}
