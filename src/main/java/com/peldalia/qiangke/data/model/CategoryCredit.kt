package com.peldalia.qiangke.data.model

/**
 * 一个学分分类的进度。
 *
 * @property name 分类名称
 * @property done 已完成学分
 * @property total 该分类总学分
 */
data class CategoryCredit(
    val name: String,
    val done: Double,
    val total: Double
)
