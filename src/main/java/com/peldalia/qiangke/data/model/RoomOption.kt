package com.peldalia.qiangke.data.model

/**
 * One choice of the dorm picker (building, floor or room): the ISIM code and its display name.
 */
data class RoomOption(
    val code: String,
    val name: String
)
