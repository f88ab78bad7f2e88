package com.peldalia.qiangke.data.repository

/** 报名失败的类别，由 [LaborGrabRules.classifyFailure] 按平台返回的文字判定。 */
enum class ApplyFailureKind { NOT_OPEN, SESSION, FULL, OTHER }
