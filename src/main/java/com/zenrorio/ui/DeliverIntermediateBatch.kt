/*
 * Hands the callback a copy of an intermediate batch, so later buffer changes don't reach it.
 */
package com.zenrorio.ui

import com.zenrorio.model.Contact

suspend fun deliverIntermediateBatch(onBatch: (List<Contact>) -> Unit, outBatch: ArrayList<Contact>) {
    onBatch(outBatch.toList())
}
