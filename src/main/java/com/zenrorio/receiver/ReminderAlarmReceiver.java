/*
 * Handles the two reminder alarm broadcasts by dropping repeats that arrive within three seconds,
 * then hands the real work to ReminderWorker through WorkManager. The time of the last delivery
 * for each action is kept in a private SharedPreferences file, so the guard survives process
 * restarts. Enqueueing happens between goAsync and finish. Because the work is unique and uses
 * KEEP, only one reminder job under that name is pending or running at a time.
 */
package com.zenrorio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenrorio.worker.ReminderWorker;

import java.util.Collections;
import java.util.HashMap;

public final class ReminderAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "ReminderAlarmReceiver";
    private static final String UNIQUE_REMINDER = "reminder_notification";
    /**
     * Window in which a second delivery of the same action is dropped, measured against the stored
     * wall-clock time.
     */
    private static final long DEBOUNCE_MS = 3000L;
    /**
     * Default when no timestamp is stored yet; the difference from the current time is then huge,
     * so the first delivery passes.
     */
    public static final int UNSET = 0;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent != null ? intent.getAction() : null;
        final String safeAction = action == null ? "" : action;
        Log.i(TAG, "\u23f0 onReceive(action=" + safeAction + ")");

        // Only these two actions go on; a null intent or null action becomes the empty string,
        // which is logged and ignored.
        final boolean allowed = ("com.zenrorio.action.REMINDER_EXACT_ALARM".equals(safeAction)) || "com.zenrorio.action.REMINDER_FIRE_NOW".equals(safeAction);
        if (!allowed) {
            Log.w(TAG, "Ignoriere fremde Action: " + safeAction);
            return;
        }

        // Debounce: doppelte Zustellungen kurz hintereinander verwerfen
        final long now = System.currentTimeMillis(); // Wanduhr: elapsedRealtime beginnt nach Reboot bei 0
        final SharedPreferences sp;
        final String keyForPut;
        {
            sp = context.getSharedPreferences("reminder_receiver_guard", Context.MODE_PRIVATE);
            // Each action has its own key, so an alarm and a fire-now delivery do not debounce
            // each other.
            keyForPut = "com.zenrorio.action.REMINDER_EXACT_ALARM".equals(safeAction)
                    ? "last_ts_alarm"
                    : "com.zenrorio.action.REMINDER_FIRE_NOW".equals(safeAction)
                    ? "last_ts_firenow"
                    : "last_ts_generic";
        }

        final long last = sp.getLong(keyForPut, UNSET);
        // Example: stored 8_500 and now 10_000 give 1_500, which is below 3_000, so the delivery
        // is dropped. A negative difference, as after the wall clock is set back, also counts as
        // inside the window.
        if ((now - last) < DEBOUNCE_MS) {
            Log.w(TAG, "\uD83D\uDED1 Debounce: duplicate onReceive innerhalb " + DEBOUNCE_MS + "ms verworfen (action=" + safeAction + ")");
            return;
        }
        // commit writes synchronously, so a delivery right after this already sees the new
        // timestamp. The stamp is stored before enqueueing, so an enqueue that fails still blocks
        // repeats for the window.
        sp.edit().putLong(keyForPut, now).commit();

        // goAsync keeps the broadcast alive until finish in the finally block, which runs on
        // success and after any Throwable.
        final PendingResult pending = goAsync();
        try {
            final String via = "com.zenrorio.action.REMINDER_FIRE_NOW".equals(safeAction) ? "fireNow" : "alarm";

            // The "via" input tells the worker which action triggered it: "fireNow" or "alarm".
            final HashMap<String, Object> values = new HashMap<>();
            values.put("via", via);
            final Data data = new Data(values);
            Data.toByteArrayInternal(data);

            {
                final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ReminderWorker.class);
                builder.setInputData(data);

                // OutOfQuotaPolicy: ohne Kontingent als normale Arbeit ausführen
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);

                final OneTimeWorkRequest req = builder.build();
                // With KEEP, if work named UNIQUE_REMINDER is still pending or running, this
                // request is dropped and the existing one stays.
                WorkManager.getInstance(context).enqueueUniqueWork(
                        UNIQUE_REMINDER,
                        ExistingWorkPolicy.KEEP,
                        Collections.singletonList(req)
                );
                Log.i(TAG, "\u25b6\ufe0f enqueueUniqueWork(KEEP) angefordert (id=" + req.getId() + ", via=" + via + ")");
            }
        } catch (Throwable t) {
            Log.e(TAG, "\u274c Enqueue fehlgeschlagen", t);
        } finally {
            pending.finish();
        }
    }
}
