/*
 * Predicate that is true for call log entries stamped strictly before cutoff.
 */
package com.zenrorio.repository

import com.zenrorio.model.CallLogEntry

internal class CallLogOlderThanFilter(private val cutoff: Long) : (CallLogEntry) -> Boolean {
    override fun invoke(it: CallLogEntry): Boolean {
        return it.timestamp < cutoff
    }
}
