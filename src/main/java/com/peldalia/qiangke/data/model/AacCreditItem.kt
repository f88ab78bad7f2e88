package com.peldalia.qiangke.data.model

/**
 * 积分条目。
 *
 * @property id 条目 id
 * @property title 条目名称
 * @property score 得分，默认为 0
 * @property addTime 添加时间，默认为空串
 */
data class AacCreditItem(
    val id: String,
    val title: String,
    val score: Double = 0.0,
    val addTime: String = ""
)
