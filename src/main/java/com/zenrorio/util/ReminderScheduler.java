package com.zenrorio.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Only KEEP and REPLACE_FROM_NOW exist. getEntries returns one list built once from values().
 */
public final class ReminderScheduler {

    /**
     * Zielzeit-Policy:
     *  - KEEP: existierende Zeit bleibt erhalten
     *  - REPLACE_FROM_NOW: neue Zeit ab jetzt
     */
    public enum Policy {
        KEEP,
        REPLACE_FROM_NOW;

        private static final EnumEntries<Policy> $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Policy> getEntries() {
            return $ENTRIES;
        }
    }
}
