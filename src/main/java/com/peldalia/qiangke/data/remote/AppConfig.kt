/*
 * Groups configuration values with lists of flags, announcements and entitlements, and every field
 * has a default.
 */
package com.peldalia.qiangke.data.remote

data class AppConfig(
    val configVersion: Int = 0,
    val pollIntervalSec: Int = 60,
    val killSwitch: Boolean = false,
    val globalMaintenance: Boolean = false,
    val minVersionCode: Int = 0,
    val forceUpdate: Boolean = false,
    val updateMessage: String = "",
    val flags: List<FlagState> = emptyList(),
    val announcements: List<AnnouncementItem> = emptyList(),
    val entitlements: List<EntitlementSnapshot> = emptyList(),
)
