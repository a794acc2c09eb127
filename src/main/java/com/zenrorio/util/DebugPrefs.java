package com.zenrorio.util;

public final class DebugPrefs {
    /** Erzwungener Spam-Modus für Debug/Testing. */
    public enum ForcedSpamMode {
        OFF,
        SILENCE,
        BLOCK
    }
}
