/*
 * Enumerates grab states: idle, pending, success and fail.
 */
package com.peldalia.qiangke.data.model

enum class GrabStatus { IDLE, PENDING, SUCCESS, FAIL }
