package com.peldalia.qiangke.data.model

/**
 * Every field defaults to empty, so absent parts read as blank, not null.
 */
data class ScheduleEntry(
    val weekInfo: String = "",    // "04月27日至05月01日【 第八周 】星期一"
    val dayOfWeek: String = "",   // "星期一"
    val periodRange: String = "", // "05-06节"
    val classroom: String = "",   // "求知二号楼【224】"
    val teacher: String = "",
    val campus: String = "",      // "A校区"
)
