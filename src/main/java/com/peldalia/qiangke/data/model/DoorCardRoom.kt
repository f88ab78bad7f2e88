/*
 * Immutable value bundling a room's ids, building name, integer power and end-time string.
 */
package com.peldalia.qiangke.data.model

data class DoorCardRoom(
    val roomId: String,
    val roomName: String,
    val buildName: String,
    val power: Int,
    val endDateTime: String
)
