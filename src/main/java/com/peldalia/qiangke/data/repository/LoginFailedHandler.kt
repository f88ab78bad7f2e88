package com.peldalia.qiangke.data.repository

/** Cancellation handler for the failed login result; nothing to release. */
internal object LoginFailedHandler : (Throwable) -> Unit {
    /**
     * Runs only if cancelled when false arrives; nothing is held, so empty.
     */
    override fun invoke(it: Throwable) {
    }
}
