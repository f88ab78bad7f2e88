/*
 * Holds one payment entry as a time string, a Double amount and a type.
 */
package com.peldalia.qiangke.data.model

data class PaymentRecord(val time: String, val amount: Double, val type: String)
