package com.zenrorio.util;

/**
 * Only KEEP and REPLACE_FROM_NOW exist.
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
    }
}
