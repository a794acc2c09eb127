/*
 * Orders call records or kotlin Pairs by one field, chosen by mode. Modes 4 and 6 put newer
 * CallLogEntry timestamps first, and mode 5 puts older MissedCall timestamps first. Mode 7 sorts
 * Pairs by their String second value, and mode 8 and any unlisted mode sort them by their Long
 * second value; both are ascending.
 */
package app.coordinator;

import com.zenrorio.model.CallLogEntry;
import com.zenrorio.model.MissedCall;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

/**
 * Comparator for several element types; the mode selects the ordering.
 */
public final class SortComparator implements Comparator {
    public final int mode;

    /**
     * Modes 4-6 sort call records, 7-8 pairs.
     */
    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (mode) {
            case 4: {
                // The arguments are swapped here, so b before a gives descending order: timestamps
                // 100 and 200 sort as 200, 100.
                return ComparisonsKt.compareValues(((CallLogEntry) b).getTimestamp(), ((CallLogEntry) a).getTimestamp());
            }
            case 5: {
                return ComparisonsKt.compareValues(((MissedCall) a).getTimestamp(), ((MissedCall) b).getTimestamp());
            }
            case 6: {
                return ComparisonsKt.compareValues(((CallLogEntry) b).getTimestamp(), ((CallLogEntry) a).getTimestamp());
            }
            case 7: {
                String left = (String) ((Pair) a).getSecond();
                String right = (String) ((Pair) b).getSecond();
                return ComparisonsKt.compareValues(left, right);
            }
            default:
            case 8: {
                // compareValues puts a null second value before any non-null one.
                Long left = (Long) ((Pair) a).getSecond();
                Long right = (Long) ((Pair) b).getSecond();
                return ComparisonsKt.compareValues(left, right);
            }
        }
    }
}
