/*
 * Pairs a success flag with a message describing an action's outcome.
 */
package com.peldalia.qiangke.data.model

data class LaborActionResult(val success: Boolean, val message: String)
