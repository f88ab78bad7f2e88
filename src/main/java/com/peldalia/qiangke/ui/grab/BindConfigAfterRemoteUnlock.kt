/*
 * Rebinds the remote config after a remote unlock, using the student id held by CourseRepository
 * at call time.
 */
package com.peldalia.qiangke.ui.grab

import android.content.Context

import com.peldalia.qiangke.data.remote.AppConfig
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.repository.CourseRepository

/**
 * Same call as bindConfigAfterPayment, so a null result passes straight through.
 */
internal suspend fun bindConfigAfterRemoteUnlock(appCtx: Context): AppConfig? =
    ConfigRepository.bindAndRefresh(appCtx, CourseRepository.currentStudentId)
