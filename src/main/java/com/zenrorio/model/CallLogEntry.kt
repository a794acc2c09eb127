/*
 * Holds one call log row; formattedTime formats timestamp as a short locale date and time each
 * time it is read.
 */
package com.zenrorio.model

data class CallLogEntry(
    val name: String? = null,
    val phone: String? = null,
    val timestamp: Long,
    val messageSent: String? = null
) {
    val formattedTime: String
        get() = java.text.DateFormat.getDateTimeInstance(
            java.text.DateFormat.SHORT,
            java.text.DateFormat.SHORT
        ).format(java.util.Date(timestamp))
}
