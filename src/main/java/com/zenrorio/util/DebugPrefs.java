package com.zenrorio.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class DebugPrefs {
    /** Erzwungener Spam-Modus für Debug/Testing. */
    public enum ForcedSpamMode {
        OFF,
        SILENCE,
        BLOCK;

        /**
         * Built once from values(), so getEntries returns the same list on every call.
         */
        private static final EnumEntries<ForcedSpamMode> $ENTRIES = EnumEntriesKt.enumEntries(values());

        /** Liste aller Werte. */
        public static EnumEntries<ForcedSpamMode> getEntries() {
            return $ENTRIES;
        }
    }
}
