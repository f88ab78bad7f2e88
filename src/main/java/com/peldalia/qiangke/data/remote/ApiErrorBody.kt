/*
 * Wraps a single error string, which is empty when none is given.
 */
package com.peldalia.qiangke.data.remote

data class ApiErrorBody(val error: String = "")
