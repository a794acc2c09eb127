/*
 * Orders call log entries by a primary comparator and breaks ties on the entries' names with the
 * given Collator.
 */
package com.zenrorio.ui;

import com.zenrorio.model.CallLogEntry;

import java.text.Collator;
import java.util.Comparator;

import app.coordinator.SortComparator;

public final class CallLogEntryComparator implements Comparator {
    public final Collator collator;
    public final Comparator primary;

    public CallLogEntryComparator(SortComparator primary, Collator collator) {
        this.primary = primary;
        this.collator = collator;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        int result = this.primary.compare(first, second);
        // Example: if primary returns 0 for two entries, their getName() values decide by Collator
        // order, and any non-zero primary result is returned unchanged. Both arguments must be
        // CallLogEntry.
        return result == 0 ? this.collator.compare(((CallLogEntry) first).getName(), ((CallLogEntry) second).getName()) : result;
    }
}
