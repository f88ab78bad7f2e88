package com.peldalia.qiangke.data.repository

/** Cancellation handler for the loaded seat count; nothing to release. */
internal object SeatsDetailLoadedHandler : (Throwable) -> Unit {
    /**
     * Runs only if cancelled when the count arrives; an Int needs no cleanup.
     */
    override fun invoke(it: Throwable) {
    }
}
