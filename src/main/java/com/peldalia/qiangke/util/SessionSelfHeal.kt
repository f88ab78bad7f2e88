/*
 * Re-logs into the school with the credentials saved in LoginPrefs, turning LoginRepository's
 * callback-based login into a suspend call that gives up after 90 seconds. relogin is the core,
 * and reloginBlocking wraps it for callers outside coroutines. Before calling either, code can use
 * vpnReady to check the VPN and session cookie state in NetworkManager, and hasSavedCredentials to
 * check that stored credentials exist. A successful relogin also records the student ID in
 * CourseRepository.
 */
package com.peldalia.qiangke.util

import android.content.Context
import android.util.Log
import com.peldalia.qiangke.data.repository.CourseRepository
import com.peldalia.qiangke.network.NetworkManager
import com.peldalia.qiangke.respository.LoginRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 会话自修复 — 用已保存的统一身份认证凭据自动重新登录。
 */
object SessionSelfHeal {

    private const val TAG = "QiangKe-SelfHeal"

    /** VPN + 会话 Cookie 是否齐备 */
    fun vpnReady(): Boolean =
        NetworkManager.isVPN2Authenticated && !NetworkManager.sessionCookiesEmpty
                && !NetworkManager.getCookie("TWFID").isNullOrBlank()

    /**
     * 用已保存的凭据执行一次完整再登录, 最长等待 90 秒。
     *
     * @return true=再登录成功, false=失败或超时
     */
    suspend fun relogin(cred: LoginPrefs.LoginData): Boolean {
        // On timeout, withTimeoutOrNull cancels the suspended block and yields null, which the
        // trailing ?: turns into false.
        return withTimeoutOrNull(90_000L) {
            // An empty saved VPN password falls back to the CAS password.
            suspendCancellableCoroutine { cont ->
                LoginRepository().loginToSchool(
                    cred.studentId,
                    cred.casPassword,
                    cred.vpnPassword.ifEmpty { cred.casPassword },
                    object : LoginRepository.LoginCallback {
                        override fun onLoginSuccess(redirectUrl: String) {
                            // This is set before resuming, so a caller that sees true already
                            // finds the new student ID in place.
                            CourseRepository.currentStudentId = cred.studentId
                            // If the timeout has already cancelled the continuation, this late
                            // resume is dropped.
                            cont.resume(true) {}
                        }

                        override fun onLoginFailed(reason: String) {
                            Log.w(TAG, "自动重登失败: $reason")
                            cont.resume(false) {}
                        }

                        override fun onNetworkError(error: String) {
                            Log.w(TAG, "自动重登网络异常: $error")
                            cont.resume(false) {}
                        }

                        override fun onCaptchaRequired(captchaBytes: ByteArray) {
                            // Without a UI nobody can type the captcha, so this case counts as
                            // failure.
                            Log.w(TAG, "自动重登需要图形验证码，后台无法完成")
                            cont.resume(false) {}
                        }
                    }
                )
            }
        } ?: false
    }

    /** 供非协程上下文阻塞式调用 */
    fun reloginBlocking(cred: LoginPrefs.LoginData): Boolean = runBlocking { relogin(cred) }

    /** 当前进程是否可尝试自修复(有保存凭据) */
    fun hasSavedCredentials(ctx: Context): Boolean {
        // The VPN password is not checked here because relogin substitutes the CAS password when
        // it is empty.
        val d = LoginPrefs.load(ctx)
        return d.studentId.isNotBlank() && d.casPassword.isNotBlank()
    }
}
