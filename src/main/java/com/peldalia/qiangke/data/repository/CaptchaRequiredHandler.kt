package com.peldalia.qiangke.data.repository

/** Cancellation handler for the captcha-required login result; nothing to release. */
internal object CaptchaRequiredHandler : (Throwable) -> Unit {
    /**
     * Runs only if the coroutine is cancelled when the result arrives; nothing to close.
     */
    override fun invoke(it: Throwable) {
    }
}
