package com.peldalia.qiangke.data.repository

/** Cancellation handler for the network-error login result; nothing to release. */
internal object NetworkErrorHandler : (Throwable) -> Unit {
    /**
     * Runs only if cancelled when false arrives; the error holds nothing.
     */
    override fun invoke(it: Throwable) {
    }
}
