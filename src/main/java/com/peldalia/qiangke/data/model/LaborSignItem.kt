package com.peldalia.qiangke.data.model

/**
 * 签到记录条目。
 *
 * @param id 签到记录 id
 * @param title 活动标题
 * @param time 签到时间（原始字符串）
 * @param status 签到状态文本
 * @param isSign 是否已签到
 */
data class LaborSignItem(
    val id: String,
    val title: String,
    val time: String = "",
    val status: String = "",
    val isSign: Boolean = false,
)
