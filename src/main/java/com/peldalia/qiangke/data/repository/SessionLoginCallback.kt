/*
 * Completes a suspended login with true only on success, which also records the student ID in
 * CourseRepository and leaves demo mode; a failed login, a network error and a captcha request all
 * resume with false.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.respository.LoginRepository
import com.peldalia.qiangke.util.LoginPrefs

import kotlinx.coroutines.CancellableContinuation

internal class SessionLoginCallback(
    private val data: LoginPrefs.LoginData,
    private val cont: CancellableContinuation<Boolean>
) : LoginRepository.LoginCallback {
    override fun onLoginSuccess(redirectUrl: String) {
        // Set session state to the logged-in student, outside demo mode
        CourseRepository.currentStudentId = data.studentId
        CourseRepository.isDemoMode = false
        cont.resume(true, LoginSuccessHandler)
    }

    override fun onLoginFailed(reason: String) { cont.resume(false, LoginFailedHandler) }
    override fun onNetworkError(error: String) { cont.resume(false, NetworkErrorHandler) }

    /**
     * The captcha image is ignored, so a login that asks for a captcha reports failure.
     */
    override fun onCaptchaRequired(captchaBytes: ByteArray) {
        cont.resume(false, CaptchaRequiredHandler)
    }
}
