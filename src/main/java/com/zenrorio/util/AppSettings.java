/*
 * Gives read and write access to the app's settings preferences and to a separate file of badge
 * counters, opening the file by name on every call. Defaults live in the getters: a missing key
 * reads as off for every switch except the global SMS switch, and as 7 for the reminder interval.
 * All counter writes go through one synchronized method, and tryStartActivity records each intent
 * it tries for the caller.
 */
package com.zenrorio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import app.util.LocaleHelper;

/** Einstellungen (Prefs "settings") und Badge-Zähler (Prefs "badge_prefs") der App. */
public final class AppSettings {

    /**
     * Android returns the same cached instance for a given name within a process, so opening it on
     * every call does not reload it.
     */
    private static SharedPreferences settings(Context ctx) {
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static SharedPreferences badges(Context ctx) {
        return ctx.getSharedPreferences("badge_prefs", Context.MODE_PRIVATE);
    }

    /** Erinnerung an nicht erreichbare Kontakte aktiv. */
    public static boolean isReminderResetEnabled(Context ctx) {
        return settings(ctx).getBoolean("reminder_reset_enabled", false);
    }

    /** Erinnerungsintervall in Tagen (1..21, Standard 7). */
    public static int getReminderResetDays(Context ctx) {
        // Clamped on read, e.g. a stored 0 gives 1, 30 gives 21, and a missing key gives 7.
        return Math.max(1, Math.min(21, settings(ctx).getInt("reminder_reset_days", 7)));
    }

    /** Global "alle nicht erreichbar". */
    public static boolean isAllContactsUnavailable(Context ctx) {
        return settings(ctx).getBoolean("all_contacts_unavailable", false);
    }

    public static boolean isAutoDndEnabled(Context ctx) {
        return settings(ctx).getBoolean("auto_dnd_enabled", false);
    }

    public static void setAutoDndEnabled(Context ctx, boolean on) {
        settings(ctx).edit().putBoolean("auto_dnd_enabled", on).apply();
    }

    public static boolean isBlockForeignEnabled(Context ctx) {
        return settings(ctx).getBoolean("block_foreign_enabled", false);
    }

    public static void setBlockForeignEnabled(Context ctx, boolean on) {
        settings(ctx).edit().putBoolean("block_foreign_enabled", on).apply();
    }

    public static boolean isBlockPrivateEnabled(Context ctx) {
        return settings(ctx).getBoolean("block_private_enabled", false);
    }

    public static void setBlockPrivateEnabled(Context ctx, boolean on) {
        settings(ctx).edit().putBoolean("block_private_enabled", on).apply();
    }

    /** Globaler SMS-Schalter (Standard an). */
    public static boolean isGlobalSmsEnabled(Context ctx) {
        return settings(ctx).getBoolean("global_sms_enabled", true);
    }

    /** Aktueller Sprachcode. */
    public static String getLanguage(Context ctx) {
        return LocaleHelper.resolveLanguage(ctx);
    }

    /** Badge-Zähler: reset ? key = n : key += n. */
    public static synchronized void updateBadgeCount(Context ctx, String key, int n, boolean reset) {
        // Locking the class makes read, add and write one step within this process, so two
        // increments of 1 from 0 end at 2; apply updates the in-memory value at once, so the next
        // call sees it before it reaches disk.
        SharedPreferences sp = badges(ctx);
        // e.g. stored 3 and n = 2: reset gives 2, otherwise 5.
        sp.edit().putInt(key, reset ? n : sp.getInt(key, 0) + n).apply();
    }

    /** Zähler blockierter Anrufe. */
    public static int getBlockedCount(Context ctx) {
        return badges(ctx).getInt("count_blocked", 0);
    }

    /** Gesamtzahl für das Badge: blockierte Anrufe + Erinnerung. */
    public static int getBadgeTotal(Context ctx) {
        // The reminder count is always added here; CallsBadge.reapply chooses between this total
        // and the blocked count alone.
        return getBlockedCount(ctx) + badges(ctx).getInt("count_reminder", 0);
    }

    /** Startet die Activity; true bei Erfolg. Jeder Versuch wird in tried vermerkt. */
    public static boolean tryStartActivity(Activity activity, Intent intent, List<String> tried) {
        // The attempt is recorded before starting, so failed intents are listed too; toUri(0)
        // gives the intent's URI string form.
        tried.add(intent.toUri(0));
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Any exception, e.g. ActivityNotFoundException when nothing handles the intent,
            // becomes false.
            return false;
        }
    }
}
