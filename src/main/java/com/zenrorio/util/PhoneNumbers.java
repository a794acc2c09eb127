/*
 * Turns raw phone numbers into comparable forms with PhoneNumberUtil, taking the default region
 * from the SIM, then the network, then the device locale. toE164 gives one canonical form or null.
 * lookupVariants builds an ordered list of spellings to try against contacts. dedupKey reduces a
 * number to its digits without needing a Context or region.
 */
package com.zenrorio.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Rufnummern-Helfer der App: E.164, Lookup-Varianten, Dedup-Schlüssel. */
public final class PhoneNumbers {

    /** Region wie CallScreeningServiceImpl.resolveRegion: SIM, dann Netz, dann Locale, sonst "US". */
    private static String region(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty codes, e.g. with no SIM, are skipped like null; the first usable one is
        // uppercased, since the parser expects upper-case region codes.
        String[] candidates = {tm != null ? tm.getSimCountryIso() : null,
                tm != null ? tm.getNetworkCountryIso() : null, Locale.getDefault().getCountry()};
        for (String c : candidates) {
            if (c != null && !c.trim().isEmpty()) return c.toUpperCase(Locale.ROOT);
        }
        return "US";
    }

    /** Nummer zu E.164 normalisieren; null, wenn sie nicht lesbar ist. */
    public static String toE164(Context ctx, String phone) {
        if (phone == null || phone.trim().isEmpty()) return null;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // A number written with a leading + keeps its own country code; the region applies
            // only to numbers written without one.
            return util.format(util.parse(phone, region(ctx)), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception e) {
            // Any parse failure becomes null, so callers must handle null for an unreadable
            // number.
            return null;
        }
    }

    /** Varianten für PhoneLookup: roh, E.164, national, nur Ziffern (ohne Doppelte). */
    public static List<String> lookupVariants(Context ctx, String phone) {
        // LinkedHashSet drops duplicates but keeps insertion order, so the raw form is always
        // first.
        LinkedHashSet<String> variants = new LinkedHashSet<>();
        if (phone == null || phone.trim().isEmpty()) return new ArrayList<>(variants);
        variants.add(phone);
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber pn = util.parse(phone, region(ctx));
            // When the E.164 or national form equals a form already in the set, only one copy is
            // kept.
            variants.add(util.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164));
            variants.add(util.format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
        } catch (Exception ignored) {
            // nicht lesbar: nur Roh- und Ziffernform
        }
        // Drops everything but digits, e.g. "+1 (555) 010-0000" gives "15550100000"; when nothing
        // is left, no entry is added.
        String digits = phone.replaceAll("[^0-9]", "");
        if (!digits.isEmpty()) variants.add(digits);
        return new ArrayList<>(variants);
    }

    /** Dedup-Schlüssel ohne Context: nur Ziffern, führendes "+" bleibt; null ohne Ziffern. */
    public static String dedupKey(String phone) {
        // Unlike toE164, no region is applied, so "030 12" and "+49 30 12" give the different keys
        // "03012" and "+493012".
        if (phone == null) return null;
        String trimmed = phone.trim();
        String digits = trimmed.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return null;
        // The + counts only at the very start after trimming, e.g. " +1-555 " gives "+1555" and
        // "1-555" gives "1555".
        return trimmed.startsWith("+") ? "+" + digits : digits;
    }
}
