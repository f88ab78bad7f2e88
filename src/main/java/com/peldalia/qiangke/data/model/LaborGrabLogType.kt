/*
 * Defines string constants for the type field of LaborGrabLogEntry, where each value equals its
 * constant's name.
 */
package com.peldalia.qiangke.data.model

/**
 * 实践/社团模块日志类型常量。
 */
object LaborGrabLogType {
    /**
     * Log entries keep these as plain strings, so changing a value means entries that hold the old
     * string no longer equal the constant.
     */
    const val ARM_OK = "ARM_OK"
    const val ARM_FAIL = "ARM_FAIL"
    const val DISARM = "DISARM"
    const val RUN_START = "RUN_START"
    const val RUN_DONE = "RUN_DONE"
    const val RUN_FAILED = "RUN_FAILED"
    const val ALARM_FIRED = "ALARM_FIRED"
    const val WINDOW_RETRY = "WINDOW_RETRY"
    const val EXPIRED_CLEAR = "EXPIRED_CLEAR"
    const val APPLY_OK = "APPLY_OK"
    const val APPLY_FAIL = "APPLY_FAIL"
    const val LOGIN_OK = "LOGIN_OK"
    const val LOGIN_FAIL = "LOGIN_FAIL"
    const val LOGIN_RELOGIN = "LOGIN_RELOGIN"
    const val BOOT_REARM = "BOOT_REARM"
    const val RESTORE_REARM = "RESTORE_REARM"
    const val BOOT_CLEAR = "BOOT_CLEAR"
    const val RESTORE_FAIL = "RESTORE_FAIL"
    const val PREPARE_FAIL = "PREPARE_FAIL"
    const val RUN_CANCEL = "RUN_CANCEL"
    const val CATCHUP_RUN = "CATCHUP_RUN"

    const val MANUAL_RUN = "MANUAL_RUN"
    const val MISSED = "MISSED"

    const val LOG = "LOG"
}
