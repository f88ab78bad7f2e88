/*
 * Rating submission result; unset fields default to ok false and id -1.
 */
package com.peldalia.qiangke.data.remote

data class RatingSubmitResponse(
    val ok: Boolean         = false,
    val id: Int             = -1,
    val status: String      = ""
)
