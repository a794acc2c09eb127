/*
 * Hands the callback a copy of the final batch, so later buffer changes don't reach it.
 */
package com.zenrorio.ui

import com.zenrorio.model.Contact

suspend fun deliverFinalBatch(onBatch: (List<Contact>) -> Unit, outBatch: ArrayList<Contact>) {
    onBatch(outBatch.toList())
}
