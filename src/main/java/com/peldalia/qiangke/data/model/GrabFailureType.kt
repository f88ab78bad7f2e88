/*
 * Categories of grab failure; NONE is the default for a fresh attempt record.
 */
package com.peldalia.qiangke.data.model

enum class GrabFailureType {
    NONE,
    BUSINESS,
    SESSION,
    NETWORK,
    SERVER,
    UNKNOWN
}
