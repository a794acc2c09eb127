package com.zenrorio.worker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenrorio.util.AppSettings;
import kotlin.io.FilesKt;
import com.zenrorio.model.Contact;
import com.zenrorio.repository.ContactStatusManager;
import com.zenrorio.service.ReminderForegroundService;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.text.Charsets;

import org.json.JSONObject;

import app.util.ReminderScheduler;

/**
 * Kompakter Reminder:
 * - User-Settings aus "settings": reminder_reset_enabled, reminder_reset_days (1..21)
 * - Zählt über ContactStatusManager.countUnavailable(ctx), mit Fallbacks auf Snapshot und Prefs.
 * - Cadence fix: 24h × reminder_reset_days
 * - Badge + Foreground-Service nur im "alarm"-Run oder falls Fälligkeit erreicht
 */
public final class ReminderWorker extends Worker {

    private static final String PREFS_UNAVAILABLE = "unavailable";
    private static final String KEY_COUNT         = "unavailable_count";
    private static final String KEY_DAYS          = "unavailable_days";

    private static final String PREFS_REMINDER    = "reminder";
    private static final String KEY_BADGE_ACTIVE  = "badge_active";
    private static final String KEY_BADGE_TOKEN   = "badge_token";

    private static final String PREFS_SETTINGS    = "settings";

    /**
     * The next trigger is anchored at the stored nextTriggerAt, not at now, so late runs do not
     * shift the cadence. A stale stored time is moved on by whole intervals, so nextAt lies in the
     * future.
     */
    public static void scheduleNextTrigger(Context context, int currentDays) {
        final long now = System.currentTimeMillis();

        // Aktuelle nextTriggerAt (falls vorhanden) lesen
        File dir = new File(context.getFilesDir(), "reminder");
        File f   = new File(dir, "next_trigger.json");
        long base = -1L;
        if (f.exists()) {
            try {
                String json = FilesKt.readText(f, Charsets.UTF_8);
                JSONObject obj = new JSONObject(json);
                // Unreadable JSON leaves base at -1, and a missing key gives 0. Both fall back to
                // anchoring at now.
                base = obj.optLong("nextTriggerAt", 0L);
            } catch (Throwable ignore) { /* bewusst leer */ }
        }

        // Falls keine Datei/kein Wert → verankere an "jetzt"
        long anchor = (base > 0L) ? base : now;

        // Intervall
        long interval = 86_400_000L * currentDays;
        long nextAt   = anchor + interval;
        while (nextAt <= now) nextAt += interval;

        // Speichern
        // The mkdirs result is unchecked, and write failures are swallowed. The alarm below is
        // scheduled even when the file was not updated.
        if (!dir.exists()) dir.mkdirs();

        try {
            String payload = new JSONObject().put("nextTriggerAt", nextAt).toString();
            FilesKt.writeText(f, payload, Charsets.UTF_8);
        } catch (Throwable ignore) { /* bewusst leer */ }

        // Locking on the scheduler class serializes scheduling calls that use the same lock.
        synchronized (ReminderScheduler.class) {
            ReminderScheduler.scheduleAt(context, nextAt);
        }
    }

    // Quellen für die Anzahl (Fallback, falls Repo leer ist)
    private static final String PREFS_UNREACHABLE = "unreachable";
    private static final String KEY_UNREACHABLE_SET = "unreachable_set"; // Set<String>
    private static final String KEY_BLOCKED_SET     = "unreachable_set";     // Set<String> (gleiches Set, andere Datei)

    public ReminderWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Only input "via" equal to "alarm" marks an alarm run. A missing value counts as a
        // periodic run.
        boolean isAlarm = "alarm".equals(getInputData().getString("via"));

        // Settings lesen; ohne aktivierten Reminder nichts tun
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // A disabled reminder returns without scheduling a next trigger.
        if (!settings.getBoolean("reminder_reset_enabled", false)) {
            return Result.success();
        }

        // Fälligkeit aus next_trigger.json bestimmen
        boolean due = true;
        File dir = new File(ctx.getFilesDir(), "reminder");
        File f   = new File(dir, "next_trigger.json");
        if (f.exists()) {
            long next = 0L;
            try {
                String json = FilesKt.readText(f, Charsets.UTF_8);
                next = new JSONObject(json).optLong("nextTriggerAt", 0L);
            } catch (Throwable ignore) { /* bewusst leer */ }
            if (next > 0L) {
                long now = System.currentTimeMillis();
                long skewMs = 30_000L; // ± kleine Uhrentoleranz
                // The 30 s tolerance counts slightly early runs as due. For example, next = 100
                // 000 and now = 75 000 gives 105 000 ≥ 100 000, so the run is due.
                due = now + skewMs >= next;
            }
        }
        // Gate: Worker feuert nur, wenn (a) Alarm oder (b) Termin fällig ist
        if (!isAlarm && !due) {
            // Runs that are neither alarm nor due return without rescheduling, and the stored
            // trigger stays as it is.
            return Result.success();
        }
        // 1) LIVE zählen
        try { ContactStatusManager.init(ctx); } catch (Throwable ignore) { /* bewusst leer */ }
        try {
            ContactStatusManager.loadContacts(ctx); // sonst ist die Liste im kalten Prozess leer
            ContactStatusManager.expireUnavailable();
        } catch (Throwable ignore) { /* bewusst leer */ }

        Integer repoCount = null;
        try {
            repoCount = ContactStatusManager.countUnavailable(ctx);
        } catch (Throwable ignore) { /* bewusst leer */ }
        // A null or failed count reads as 0. A real count of zero also falls through to the
        // fallbacks below.
        int currentCount = repoCount != null ? repoCount : 0;
        if (currentCount <= 0) {
            // Fallback: direkte Liste
            int snapCount = 0;
            try {
                List<Contact> list = ContactStatusManager.getContacts();
                int unavailableInList = 0;
                if (!list.isEmpty()) {
                    for (Contact contact : list) {
                        if (contact.isUnavailable()) {
                            unavailableInList++;
                        }
                    }
                }
                snapCount = unavailableInList;
            } catch (Throwable ignore) { /* bewusst leer */ }
            currentCount = snapCount;

            if (currentCount <= 0) {
                // Erster Versuch nach Berechtigung: einmal aktiv laden
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    try { ContactStatusManager.loadContacts(ctx); } catch (Throwable ignore) { /* bewusst leer */ }
                    repoCount = null;
                    try {
                        repoCount = ContactStatusManager.countUnavailable(ctx);
                    } catch (Throwable ignore) { /* bewusst leer */ }
                    currentCount = repoCount != null ? repoCount : 0;
                }

                if (currentCount <= 0) {
                    // 5a) Alte Prefs: "unavailable" Map<String,Boolean>
                    int fromPrefsBool = 0;
                    try {
                        Map<String, ?> m = ctx.getSharedPreferences(PREFS_UNAVAILABLE, Context.MODE_PRIVATE).getAll();
                        int trueValues = 0;
                        for (Object o : m.values()) {
                            Boolean check = null;
                            if (o instanceof Boolean) {
                                check = (Boolean) o;
                            }
                            // Only values that are Boolean TRUE count. false, null and other types
                            // are skipped.
                            if (Boolean.TRUE.equals(check)) {
                                trueValues++;
                            }
                        }
                        fromPrefsBool = trueValues;
                    } catch (Throwable ignore) { /* bewusst leer */ }
                    currentCount = fromPrefsBool;
                    if (currentCount <= 0) {
                        // 5c) unreachable/blocked Sets (beide Quellen)
                        int uSize = 0;
                        try {
                            Set<String> unreachableSet = ctx.getSharedPreferences(PREFS_UNREACHABLE, Context.MODE_PRIVATE)
                                    .getStringSet(KEY_UNREACHABLE_SET, Collections.emptySet());
                            if (unreachableSet != null) uSize = unreachableSet.size();
                        } catch (Throwable ignore) { /* bewusst leer */ }
                        int bSize = 0;
                        try {
                            Set<String> blockedSet = ctx.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE)
                                    .getStringSet(KEY_BLOCKED_SET, Collections.emptySet());
                            if (blockedSet != null) bSize = blockedSet.size();
                        } catch (Throwable ignore) { /* bewusst leer */ }
                        // This takes the larger set size, not the sum. For example, sizes 3 and 5
                        // give 5.
                        currentCount = Math.max(uSize, bSize);
                    }
                }
            }
        }

        // Tage aus den Settings lesen (mit Default/Clamp)
        final int rawDays     = settings.getInt("reminder_reset_days", 7);
        // Missing days default to 7 and are clamped to 1..21. For example, 0 becomes 1 and 30
        // becomes 21.
        final int effectiveDays = kotlin.ranges.RangesKt.coerceIn(rawDays, 1, 21);

        // 6) Zahlen (count/days) persistieren
        SharedPreferences p = ctx.getSharedPreferences(PREFS_UNAVAILABLE, Context.MODE_PRIVATE);
        // Count and days are stored on every gated run, including a count of 0 and runs that later
        // skip the service.
        p.edit()
                .putInt(KEY_COUNT, currentCount)
                .putInt(KEY_DAYS, effectiveDays)
                .apply();

        // Badge aktiv setzen (Prefs + einmaliger Zähler-Increment)
        long token = System.currentTimeMillis();
        SharedPreferences rp = ctx.getSharedPreferences(PREFS_REMINDER, Context.MODE_PRIVATE);
        boolean wasActive = rp.getBoolean(KEY_BADGE_ACTIVE, false);
        rp.edit()
                .putBoolean(KEY_BADGE_ACTIVE, true)
                .putLong(KEY_BADGE_TOKEN, token)
                .apply();
        // The counter grows only when badge_active changes from false to true, so repeated runs
        // add nothing. Nothing here sets it back to false.
        if (!wasActive) {
            // Einmaliger Zuwachs für Reminder
            AppSettings.updateBadgeCount(ctx, "count_reminder", 1, false);
        }

        // 7) Foreground-Service starten – mit Permission-Check auf API33+
        // POST_NOTIFICATIONS: Wenn nicht erteilt, FGS nicht starten
        if (Build.VERSION.SDK_INT >= 33) {
            int perm = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                // Planung trotzdem konsistent halten, dann abbrechen
                scheduleNextTrigger(ctx, effectiveDays);
                return Result.success();
            }
        }

        // A failed service start is caught, and scheduling still follows.
        try {
            ctx.startForegroundService(new Intent(ctx, ReminderForegroundService.class));
        } catch (Throwable ignore) { /* bewusst leer */ }
        // Every path past the gate schedules the next trigger and returns success.
        scheduleNextTrigger(ctx, effectiveDays);

        return Result.success();
    }
}
