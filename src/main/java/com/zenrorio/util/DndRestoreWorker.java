package com.zenrorio.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import kotlin.coroutines.Continuation;

/**
 * Einmaliger Zeit-Reset:
 * Setzt abgelaufene globale Flags zurück; DND nur, wenn Auto-DND aktiv ist.
 */
public final class DndRestoreWorker extends CoroutineWorker {

    public DndRestoreWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public Object doWork(Continuation<? super Result> continuation) {
        Context context = getApplicationContext();
        SharedPreferences p = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A missing or zero deadline changes nothing: no timed period is left to end.
        long until = p.getLong("key_global_until", 0L);
        if (until <= 0L) return Result.success(); // nichts zu tun
        long now = System.currentTimeMillis();
        // Starting more than 60 s early only reschedules and reports success, leaving every flag
        // untouched. For example, until = now + 90 000 ms reschedules, while until = now + 45 000
        // ms resets now.
        if (until > now + 60_000L) {
            // Zu früh gestartet → sanfte Reparatur: nächsten Trigger neu setzen
            // The reschedule uses the stored until, not now plus a delay.
            DndRestoreScheduler.scheduleAt(context, until);
            // Wichtig: andere Writer (Receiver) übernehmen den Reset, wenn wirklich fällig
            return Result.success();
        }

        try {
            SharedPreferences.Editor ed = p.edit();

            // Zeit-Reset nur der temporären Keys
            ed.remove("key_global_until");

            // -- Globale Flags zurücksetzen (gleich wie Alarm-Receiver) --
            ed.putBoolean("all_contacts_unavailable", false);
            ed.putBoolean("global_sms_enabled", false);
            ed.putString("global_custom_message", "");
            ed.putBoolean("skip_call_log_on_block", false);
            ed.putBoolean("skip_missed_notification_on_block", false);

            ed.apply();

            // DND nur zurücksetzen, wenn Auto-DND aktiv ist
            if (p.getBoolean("auto_dnd_enabled", false)) {
                // Unlike the alarm receiver, this path does not clear dnd_last_applied_state.
                DndController.applyDnd(context, false);
            }

            context.sendBroadcast(new Intent("com.zenrorio.BADGE_UPDATE").setPackage(context.getPackageName()));
            context.sendBroadcast(new Intent("com.zenrorio.CONTACTS_CHANGED").setPackage(context.getPackageName()));
            return Result.success();
        } catch (Throwable t) {
            // Any exception here yields Failure. The flag edit may already have been applied
            // before DND or the broadcasts failed.
            return Result.failure();
        }
    }
}
