/*
 * Tallies grab outcomes as total, success, fail and pending counts, defaulting to zero.
 */
package com.peldalia.qiangke.data.model

data class GrabStats(
    val total: Int = 0,
    val success: Int = 0,
    val fail: Int = 0,
    val pending: Int = 0
)
