/*
 * Orders Contact objects by name using the supplied Collator, so sorting follows the collator's
 * language rules rather than raw character codes. Every mode, including unknown ones, compares in
 * exactly the same way.
 */
package com.zenrorio.ui;

import java.util.Comparator;

import java.text.Collator;

import com.zenrorio.model.Contact;

public final class SwitchingComparator implements Comparator {
    public final int mode;
    public final Collator comparator;

    public SwitchingComparator(Collator comparator, int mode) {
        this.mode = mode;
        this.comparator = comparator;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return switch (this.mode) {
            // Both arguments are cast to Contact; any other element type throws
            // ClassCastException.
            case 0 -> this.comparator.compare(((Contact) o1).getName(), ((Contact) o2).getName());
            case 1 -> this.comparator.compare(((Contact) o1).getName(), ((Contact) o2).getName());
            case 2 -> this.comparator.compare(((Contact) o1).getName(), ((Contact) o2).getName());
            default -> this.comparator.compare(((Contact) o1).getName(), ((Contact) o2).getName());
        };
    }
}
