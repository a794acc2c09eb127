/*
 * Keeps sent marks in the sms_sent_registry preferences. Each key is messageId, "#" and the call
 * time, and its value is the time the mark was written. markSent, wasSent, unmarkSent and
 * clearSentMarks do their work under LOCK, and markSent prunes after each insert. Pruning drops
 * keys that do not end in "#" plus a number and marks whose call time in the key is over seven
 * days old, then removes the oldest fresh marks beyond 200.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import app.coordinator.SortComparator;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Registry of sent SMS marks kept in shared preferences, keyed by id and call time.
 */
public abstract class SmsSentRegistry {
    public static final Object LOCK = new Object();
    private static final String PREF = "sms_sent_registry";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long STALE_MS = 7L * 24 * 60 * 60 * 1000;
    private static final int MAX_ENTRIES = 200;

    /** Records a sent mark for id and call time, then prunes the registry. */
    public static void markSent(Context context, String messageId, long callTime) {
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        synchronized (LOCK) {
            // A repeated id and call time overwrites the same key, so duplicates never add
            // entries.
            sp.edit().putLong(messageId + "#" + callTime, System.currentTimeMillis()).apply();
            pruneRegistry(sp);
        }
    }

    /** True when a sent mark exists for id and call time. */
    public static boolean wasSent(Context context, String messageId, long callTime) {
        synchronized (LOCK) {
            return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).contains(messageId + "#" + callTime);
        }
    }

    /** Removes a previously recorded sent mark. */
    public static void unmarkSent(Context context, String messageId, long callTime) {
        // A blank id or a call time of zero or less returns without touching the store.
        if (StringsKt.isBlank(messageId) || callTime <= 0L) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String key = messageId + "#" + callTime;
        synchronized (LOCK) {
            sp.edit().remove(key).apply();
        }
    }

    /**
     * Clears only marks belonging to the provided contact id.
     */
    public static void clearSentMarks(Context context, String contactId) {
        if (StringsKt.isBlank(contactId)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        synchronized (LOCK) {
            SharedPreferences.Editor editor = sp.edit();
            // Adding "#" keeps contact "12" from clearing keys of contact "123"; only keys
            // starting with "12#" match.
            String prefix = contactId.concat("#");
            for (String key : sp.getAll().keySet()) {
                if (key.startsWith(prefix)) {
                    editor.remove(key);
                }
            }
            editor.apply();
        }
    }

    /**
     * Drops malformed and stale keys and caps the number of remaining entries.
     */
    public static void pruneRegistry(SharedPreferences sp) {
        long now = System.currentTimeMillis();
        List<Pair> validEntries = new ArrayList<>();
        List<String> invalidKeys = new ArrayList<>();
        for (String key : sp.getAll().keySet()) {
            // Splitting at the last "#" lets ids contain "#"; a separator at index 0 ("#500") or
            // at the end ("abc#") marks the key as malformed.
            int separatorIndex = key.lastIndexOf("#");
            if (separatorIndex <= 0 || separatorIndex == key.length() - 1) {
                invalidKeys.add(key);
                continue;
            }
            String timestampText = key.substring(separatorIndex + 1);
            Long timestamp = StringsKt.toLongOrNull(timestampText);
            if (timestamp == null) {
                invalidKeys.add(key);
                continue;
            }
            validEntries.add(new Pair(key, timestamp));
        }

        SharedPreferences.Editor editor = sp.edit();
        for (Pair entry : validEntries) {
            String key = (String) entry.component1();
            long timestamp = ((Number) entry.component2()).longValue();
            // Staleness is measured from the call time in the key, not from the stored write time,
            // so a call 8 days old is dropped even if it was marked just now.
            if (now - timestamp > STALE_MS) {
                editor.remove(key);
            }
        }
        for (String invalidKey : invalidKeys) {
            editor.remove(invalidKey);
        }

        List<Pair> freshEntries = new ArrayList<>();
        for (Pair entry : validEntries) {
            if (now - ((Number) entry.getSecond()).longValue() <= STALE_MS) {
                freshEntries.add(entry);
            }
        }
        // Oldest first, so the excess at the front is removed.
        List sorted = CollectionsKt.sortedWith(freshEntries, new SortComparator(8));
        // With 205 fresh entries, removeCount is 5, and the five oldest call times are removed.
        if (sorted.size() > MAX_ENTRIES) {
            int removeCount = sorted.size() - MAX_ENTRIES;
            for (int i = 0; i < removeCount; ++i) {
                editor.remove((String) ((Pair) sorted.get(i)).getFirst());
            }
        }
        // Stale, malformed and excess removals are applied together in one asynchronous commit.
        editor.apply();
    }
}
