/*
 * Sorts free-text apply-failure messages into an ApplyFailureKind by keyword matching, and builds
 * user-facing text that explains a failed session recovery. Both methods are stateless.
 */
package com.peldalia.qiangke.data.repository

object LaborGrabRules {

    fun classifyFailure(message: String): ApplyFailureKind {
        val text = message.trim()
        if (text.isEmpty()) return ApplyFailureKind.OTHER
        val notOpenHints = listOf("未开始", "尚未", "未到", "暂未", "还没", "未开放", "提前")
        val sessionHints = listOf("登录", "凭据", "会话", "ticket", "Ticket", "TICKET", "授权")
        val fullHints = listOf("满", "名额")
        // The branches are checked in order, so a message that matches several keyword lists gets
        // the first kind. For example, text with both a not-open keyword and a full keyword
        // becomes NOT_OPEN.
        return when {
            notOpenHints.any { text.contains(it) } -> ApplyFailureKind.NOT_OPEN
            sessionHints.any { text.contains(it) } -> ApplyFailureKind.SESSION
            fullHints.any { text.contains(it) } -> ApplyFailureKind.FULL
            else -> ApplyFailureKind.OTHER
        }
    }

    fun describeSessionFailure(
        message: String,
        hasSavedPassword: Boolean,
        isNetworkError: Boolean,
    ): String {
        val trimmed = message.trim()
        return when {
            // This branch must come before the next one, which matches the same phrase whatever
            // the saved-password flag is.
            trimmed.contains("未获取到") && !hasSavedPassword ->
                "未保存登录密码，无法自动恢复劳动平台会话，请重新登录并勾选「记住密码」"
            trimmed.contains("未获取到") || trimmed.contains("仍失败") ->
                "劳动平台登录态已失效，请回到首页重新登录后再试"
            isNetworkError || trimmed.contains("网络") ->
                "网络异常，未能连接劳动平台，请检查网络后重试"
            else -> "劳动平台会话恢复失败：${trimmed.ifBlank { "未知原因" }}"
        }
    }
}
