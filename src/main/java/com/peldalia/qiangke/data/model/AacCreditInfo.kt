package com.peldalia.qiangke.data.model

/**
 * 积分总览。
 *
 * @property totalScore 当前总得分
 * @property isTypeAdopt 分类是否已通过
 * @property typeAdoptResult 分类审核结果描述
 * @property raw 原始内容
 */
data class AacCreditInfo(
    val totalScore: Double = 0.0,
    val isTypeAdopt: Boolean = false,
    val typeAdoptResult: String = "",
    val raw: String = ""
)
