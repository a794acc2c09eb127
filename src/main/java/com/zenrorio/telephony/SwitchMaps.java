/*
 * Builds lookup arrays, indexed by enum ordinal, that turn constants of SpamMode and
 * DebugPrefs.ForcedSpamMode into small case numbers for switch statements. Each entry is filled
 * inside its own try. If a constant is missing at run time, the NoSuchFieldError affects only that
 * entry, which then stays 0.
 */
package com.zenrorio.telephony;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zenrorio.util.DebugPrefs;

/**
 * Ordinal-Tabellen für switch-Anweisungen über Enums.
 */
public abstract class SwitchMaps {
    /**
     * Indexed by SpamMode.ordinal(): BLOCK gives 1, SILENCE gives 2, and every other constant
     * gives 0.
     */
    public static final int[] SPAM_MODE_CASES;
    /**
     * Indexed by ForcedSpamMode.ordinal(): OFF gives 1, SILENCE 2, BLOCK 3, and anything else 0.
     */
    public static final int[] FORCED_SPAM_MODE_CASES;

    static {
        // Sized from values() at run time, so any ordinal of the loaded enum is a valid index.
        int[] spamModeMap = new int[CallScreeningServiceImpl.SpamMode.values().length];
        try {
            spamModeMap[CallScreeningServiceImpl.SpamMode.BLOCK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            spamModeMap[CallScreeningServiceImpl.SpamMode.SILENCE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        SPAM_MODE_CASES = spamModeMap;

        int[] forcedSpamModeMap = new int[DebugPrefs.ForcedSpamMode.values().length];
        try {
            forcedSpamModeMap[DebugPrefs.ForcedSpamMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            forcedSpamModeMap[DebugPrefs.ForcedSpamMode.SILENCE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            forcedSpamModeMap[DebugPrefs.ForcedSpamMode.BLOCK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}

        int[] numberTypeMap = new int[PhoneNumberUtil.PhoneNumberType.values().length];
        try {
            numberTypeMap[PhoneNumberUtil.PhoneNumberType.TOLL_FREE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            numberTypeMap[PhoneNumberUtil.PhoneNumberType.PREMIUM_RATE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            numberTypeMap[PhoneNumberUtil.PhoneNumberType.SHARED_COST.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            numberTypeMap[PhoneNumberUtil.PhoneNumberType.UAN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            numberTypeMap[PhoneNumberUtil.PhoneNumberType.VOIP.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            numberTypeMap[PhoneNumberUtil.PhoneNumberType.MOBILE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            numberTypeMap[PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        FORCED_SPAM_MODE_CASES = forcedSpamModeMap;
    }
}
