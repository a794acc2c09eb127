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
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import kotlin.collections.CollectionsKt;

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
        File dir2 = new File(context.getFilesDir(), "reminder");
        // The mkdirs result is unchecked, and write failures are swallowed. The alarm below is
        // scheduled even when the file was not updated.
        if (!dir2.exists()) dir2.mkdirs();
        File f2 = new File(dir2, "next_trigger.json");

        try {
            String payload = new JSONObject().put("nextTriggerAt", nextAt).toString();
            FilesKt.writeText(f2, payload, Charsets.UTF_8);
        } catch (Throwable ignore) { /* bewusst leer */ }

        // Locking on the scheduler class serializes scheduling calls that use the same lock.
        synchronized (ReminderScheduler.class) {
            ReminderScheduler.scheduleAt(context, nextAt);
        }
        // Debug-Output (anchored)
        try {
            String utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(nextAt));
            String msg = "\ud83d\uddd3 nextTriggerAt → " + nextAt + " (" + utc + ") [anchored]";
            Intrinsics.checkNotNullParameter(msg, "message");
        } catch (Throwable ignore) { /* bewusst leer */ }
    }

    // Quellen für die Anzahl (Fallback, falls Repo leer ist)
    private static final String PREFS_UNREACHABLE = "unreachable";
    private static final String KEY_UNREACHABLE_SET = "unreachable_set"; // Set<String>
    private static final String KEY_BLOCKED_SET     = "unreachable_set";     // Set<String> (gleiches Set, andere Datei)

    public ReminderWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        Intrinsics.checkNotNullParameter(workerParams, "workerParams");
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
                String t = FilesKt.readText(f, Charsets.UTF_8);
                next = new JSONObject(t).optLong("nextTriggerAt", 0L);
            } catch (Throwable ignore) { /* bewusst leer */ }
            if (next > 0L) {
                long now = System.currentTimeMillis();
                long skewMs = 30_000L; // ± kleine Uhrentoleranz
                // The 30 s tolerance counts slightly early runs as due. For example, next = 100
                // 000 and now = 75 000 gives 105 000 ≥ 100 000, so the run is due.
                due = now + skewMs >= next;
                if (!due) {
                    Intrinsics.checkNotNullParameter(("\u23f1\ufe0f Noch nicht fällig: now=" + now + ", next=" + next + ", skew=" + skewMs), "message");
                }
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

        Object tmpCount = null;
        try {
            tmpCount = ContactStatusManager.countUnavailable(ctx);
        } catch (Throwable ignore) { /* bewusst leer */ }
        // A null or failed count reads as 0. A real count of zero also falls through to the
        // fallbacks below.
        int currentCount = tmpCount != null ? ((Number) tmpCount).intValue() : 0;
        if (currentCount > 0) {
            String msg = "\ud83d\udcca count via Repo = " + currentCount;
            Intrinsics.checkNotNullParameter(msg, "message");
        } else {
            // Fallback: direkte Liste
            int snapCount = 0;
            try {
                List<Contact> list = ContactStatusManager.getContacts();
                int tmpSnap = 0;
                if (!list.isEmpty()) {
                    for (Contact contact : list) {
                        // The ++tmpSnap < 0 check is reached only when the int wraps past
                        // Integer.MAX_VALUE.
                        if (contact.isUnavailable() && ++tmpSnap < 0) {
                            CollectionsKt.throwCountOverflow();
                        }
                    }
                }
                snapCount = tmpSnap;
            } catch (Throwable ignore) { /* bewusst leer */ }
            currentCount = snapCount;

            if (currentCount > 0) {
                String msg = "\ud83d\udcca count via Repo-Snapshot = " + currentCount;
                Intrinsics.checkNotNullParameter(msg, "message");
            } else {
                // Erster Versuch nach Berechtigung: einmal aktiv laden
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    try { ContactStatusManager.loadContacts(ctx); } catch (Throwable ignore2) { /* bewusst leer */ }
                    tmpCount = null;
                    try {
                        tmpCount = ContactStatusManager.countUnavailable(ctx);
                    } catch (Throwable ignore2) { /* bewusst leer */ }
                    currentCount = tmpCount != null ? ((Number) tmpCount).intValue() : 0;
                    if (currentCount > 0) {
                        String msg = "\ud83d\udcca count via Repo (nach Load) = " + currentCount;
                        Intrinsics.checkNotNullParameter(msg, "message");
                    }
                }

                if (currentCount <= 0) {
                    // 5a) Alte Prefs: "unavailable" Map<String,Boolean>
                    int fromPrefsBool = 0;
                    try {
                        Map<String, ?> m = ctx.getSharedPreferences(PREFS_UNAVAILABLE, Context.MODE_PRIVATE).getAll();
                        int tmp5a = 0;
                        for (Object o : m.values()) {
                            Boolean check = null;
                            if (o instanceof Boolean) {
                                check = (Boolean) o;
                            }
                            // Only values that are Boolean TRUE count. false, null and other types
                            // are skipped.
                            boolean bv = Intrinsics.areEqual(check, Boolean.TRUE);
                            if (bv && ++tmp5a < 0) {
                                CollectionsKt.throwCountOverflow();
                            }
                        }
                        fromPrefsBool = tmp5a;
                    } catch (Throwable ignore) { /* bewusst leer */ }
                    currentCount = fromPrefsBool;
                    if (currentCount > 0) {
                        String msg = "\ud83d\udcca count via Prefs('unavailable') = " + currentCount;
                        Intrinsics.checkNotNullParameter(msg, "message");
                    } else {
                        // 5c) unreachable/blocked Sets (beide Quellen)
                        int uSize = 0;
                        try {
                            Set<String> s1 = ctx.getSharedPreferences(PREFS_UNREACHABLE, Context.MODE_PRIVATE)
                                    .getStringSet(KEY_UNREACHABLE_SET, Collections.emptySet());
                            if (s1 != null) uSize = s1.size();
                        } catch (Throwable ignore) { /* bewusst leer */ }
                        int bSize = 0;
                        try {
                            Set<String> s2 = ctx.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE)
                                    .getStringSet(KEY_BLOCKED_SET, Collections.emptySet());
                            if (s2 != null) bSize = s2.size();
                        } catch (Throwable ignore) { /* bewusst leer */ }
                        // This takes the larger set size, not the sum. For example, sizes 3 and 5
                        // give 5.
                        currentCount = Math.max(uSize, bSize);
                        String msg = "\ud83d\udcca count via Prefs-Fallback (legacy) = " + currentCount
                                + " (unreachable=" + uSize + ", settings=" + bSize + ")";
                        Intrinsics.checkNotNullParameter(msg, "message");
                    }
                }
            }
        }

        // Tage aus den Settings lesen (mit Default/Clamp)
        final int rawDays     = settings.getInt("reminder_reset_days", 7);
        // Missing days default to 7 and are clamped to 1..21. For example, 0 becomes 1 and 30
        // becomes 21.
        final int effectiveDays = kotlin.ranges.RangesKt.coerceIn(rawDays, 1, 21);
        final int currentDays   = effectiveDays; // bleibt unverändert
        try {
            String msg = "\u2139\ufe0f Cadence: 24h × days=" + effectiveDays;
            Intrinsics.checkNotNullParameter(msg, "message");
        } catch (Throwable ignore) { /* bewusst leer */ }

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
        Intrinsics.checkNotNullParameter(
                "\ud83e\uddff reminder.badge_active=true (token=" + token + ", count=" + currentCount + ", days=" + effectiveDays + ")",
                "message");
        // The counter grows only when badge_active changes from false to true, so repeated runs
        // add nothing. Nothing here sets it back to false.
        if (!wasActive) {
            // Einmaliger Zuwachs für Reminder
            AppSettings.updateBadgeCount(ctx, "count_reminder", 1, false);
            Intrinsics.checkNotNullParameter("\ud83d\udd22 Badge über Reminder erhöht, total=" + AppSettings.getBadgeTotal(ctx), "message");
        }

        // 7) Foreground-Service starten – mit Permission-Check auf API33+
        // POST_NOTIFICATIONS: Wenn nicht erteilt, FGS nicht starten
        if (Build.VERSION.SDK_INT >= 33) {
            int perm = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                // Planung trotzdem konsistent halten, dann abbrechen
                scheduleNextTrigger(ctx, currentDays);
                return Result.success();
            }
        }

        // A failed service start is caught and logged, and scheduling still follows.
        try {
            ctx.startForegroundService(new Intent(ctx, ReminderForegroundService.class));
        } catch (Throwable err) {
            String m = "\u26a0\ufe0f FGS-Start fehlgeschlagen: " + err.getMessage();
            Intrinsics.checkNotNullParameter(m, "message");
        }
        // Every path past the gate schedules the next trigger and returns success.
        scheduleNextTrigger(ctx, currentDays);

        return Result.success();
    }
}
