package com.peldalia.qiangke.data.model

/**
 * 积分分类及其下的积分条目。
 *
 * @property id 分类 id
 * @property typeName 分类名称
 * @property totalScore 分类分数，默认为 0
 * @property children 该分类下的条目
 */
data class AacCreditCategory(
    val id: String,
    val typeName: String,
    val totalScore: Double = 0.0,
    val children: List<AacCreditItem> = emptyList()
)
