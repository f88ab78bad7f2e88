/*
 * Carries an access token, a refresh token and an expiry value.
 */
package com.peldalia.qiangke.data.remote

data class BindResponse(
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresIn: Int = 0,
)
