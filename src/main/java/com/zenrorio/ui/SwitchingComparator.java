package com.zenrorio.ui;

import java.util.Comparator;

import sorting.SortKeyComparator;

/**
 * One comparator covers four sort orders, chosen by mode. Modes 0 and 1 serve the contact list;
 * mode 2 and every other value serve the unavailable contacts list.
 */
public final class SwitchingComparator implements Comparator {
    public final int mode;
    public final SortKeyComparator comparator;

    public SwitchingComparator(SortKeyComparator comparator, int mode) {
        this.mode = mode;
        this.comparator = comparator;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return switch (this.mode) {
            case 0 -> ContactListActivity$loadContactsIncremental$1.compareViaLambda1(this.comparator, o1, o2);
            case 1 -> ContactListActivity$loadContactsIncremental$1.compareViaLambda2(this.comparator, o1, o2);
            case 2 -> UnavailableContactsActivity$loadUnavailableContactsIncremental$1$3.compareViaLambda(this.comparator, o1, o2);
            // Every mode other than 0 to 2 ends up here.
            default -> UnavailableContactsActivity$loadUnavailableContactsIncremental$1$repoItems$1.compareViaLambda(this.comparator, o1, o2);
        };
    }
}
