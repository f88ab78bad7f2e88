package com.peldalia.qiangke.data.repository

/** Cancellation handler for the seat lookup error; nothing to release. */
internal object SeatsErrorHandler : (Throwable) -> Unit {
    /**
     * Runs only if cancelled when null arrives; nothing to release.
     */
    override fun invoke(it: Throwable) {
    }
}
