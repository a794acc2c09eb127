/*
 * Predicate true for missed calls timestamped strictly before the threshold; equal timestamps
 * fail.
 */
package com.zenrorio.repository

import com.zenrorio.model.MissedCall

internal class MissedCallOlderThanFilter(private val thresholdMillis: Long) : (MissedCall) -> Boolean {
    override fun invoke(it: MissedCall): Boolean {
        return it.timestamp < thresholdMillis
    }
}
