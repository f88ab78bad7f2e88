/*
 * Rebinds the remote config once a payment completes, keyed to the student currently held by
 * CourseRepository.
 */
package com.peldalia.qiangke.ui.grab

import android.content.Context

import com.peldalia.qiangke.data.remote.AppConfig
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.repository.CourseRepository

/**
 * The student id is read when the call runs, and the repository's result, null included, is
 * returned as is.
 */
internal suspend fun bindConfigAfterPayment(appCtx: Context): AppConfig? =
    ConfigRepository.bindAndRefresh(appCtx, CourseRepository.currentStudentId)
