/*
 * Holds one announcement; every field has a default, so it can be built without arguments.
 */
package com.peldalia.qiangke.data.remote

data class AnnouncementItem(
    val id: Int = 0,
    val level: String = "dialog",
    val title: String = "",
    val body: String = "",
    val priority: Int = 0,
    val showMode: String = "once",
)
