/*
 * Four course priority levels, each pairing a display label with a colorResName key.
 */
package com.peldalia.qiangke.data.model

enum class Priority(val label: String, val colorResName: String) {
    URGENT("紧缺必选", "urgent"),
    HIGH("强烈推荐", "high"),
    NORMAL("正常选修", "normal"),
    ELECTIVE("拓展选修", "elective"),
}
