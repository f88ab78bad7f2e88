package com.peldalia.qiangke.data.repository

/** Cancellation handler for the successful login result; nothing to release. */
internal object LoginSuccessHandler : (Throwable) -> Unit {
    /**
     * Runs only if cancelled when true arrives; session fields are already set.
     */
    override fun invoke(it: Throwable) {
    }
}
