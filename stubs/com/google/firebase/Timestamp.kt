// Stand-in for com.google.firebase.Timestamp (Firebase is not served here): a point in time, to the millisecond.
package com.google.firebase

import java.util.Date

/**
 * Any Date is accepted here; Firebase's Timestamp throws IllegalArgumentException outside years 1
 * to 9999.
 */
class Timestamp(date: Date) {
    private val ms = date.time

    fun toDate() = Date(ms)

    companion object {
        @JvmStatic fun now() = Timestamp(Date())
    }
}
