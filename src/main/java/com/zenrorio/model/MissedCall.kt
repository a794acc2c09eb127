/*
 * Immutable record of one missed call: its number, time, blocked state, optional contact name,
 * message snapshot and auto-SMS status.
 */
package com.zenrorio.model

import androidx.annotation.Keep

@Keep
data class MissedCall(
    val phoneNumber: String,
    val timestamp: Long,
    val wasBlocked: Boolean,
    val contactName: String = "",
    val messageSnapshot: String? = null,
    val autoSmsScheduled: Boolean = false,
    val autoSmsSent: Boolean = false,
    val autoSmsSentAt: Long? = null
)
