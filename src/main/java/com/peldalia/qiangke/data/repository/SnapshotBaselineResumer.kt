/*
 * Resumes a suspended coroutine with whether a snapshot baseline exists.
 */
package com.peldalia.qiangke.data.repository

import kotlinx.coroutines.CancellableContinuation

fun snapshotBaselineResumer(cont: CancellableContinuation<Boolean>): (Boolean) -> Unit = { hasBaseline ->
    cont.resume(hasBaseline) {}
}
