/*
 * Immutable value pairing a person's id and name with a card id.
 */
package com.peldalia.qiangke.data.model

data class DoorCardUserInfo(
    val personId: String,
    val personName: String,
    val cardId: String
)
