package com.peldalia.qiangke.data.model

/**
 * 实践/社团信息
 */
data class LaborClubInfo(
    val id: String,               // 社团ID
    val name: String,             // 社团名称
    val category: String = "",    // 分类
    val teacher: String = "",     // 指导老师
    val description: String = ""  // 描述
)
