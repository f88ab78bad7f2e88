/*
 * Delegates to GrabPlanExecutor.ensureSession and returns its Boolean result unchanged.
 */
package com.peldalia.qiangke.data.repository

import android.content.Context

suspend fun ensureSessionForExecute(context: Context): Boolean =
    GrabPlanExecutor.ensureSession(context)
