/*
 * Suspends until the callback-based school login finishes, then resumes with whether it succeeded.
 */
package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.respository.LoginRepository
import com.peldalia.qiangke.util.LoginPrefs

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun awaitSessionLogin(data: LoginPrefs.LoginData): Boolean =
    suspendCancellableCoroutine { cont ->
        val loginRepo = LoginRepository()
        // An empty VPN password falls back to the CAS password.
        loginRepo.loginToSchool(
            data.studentId, data.casPassword, data.vpnPassword.ifEmpty { data.casPassword },
            SessionLoginCallback(data, cont)
        )
    }
