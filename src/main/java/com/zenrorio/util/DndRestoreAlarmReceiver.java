/*
 * Ends a timed global override when a positive "key_global_until" is stored. It removes that key,
 * turns the global flags off, switches DND off only when auto-DND is enabled, refreshes AppStores
 * and notifies the app. The stored time is not compared with the current time.
 */
package com.zenrorio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.field.AppStores;

public final class DndRestoreAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final PendingResult pendingResult = goAsync();
        try {
            SharedPreferences p = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            long until = p.getLong("key_global_until", 0L);
            // Returning here still runs the finally block, so the broadcast is finished.
            if (until <= 0L) return; // nichts zu tun

            SharedPreferences.Editor ed = p.edit();
            ed.remove("key_global_until");

            // -- Globale Flags komplett zurücksetzen --
            ed.putBoolean("all_contacts_unavailable", false);
            ed.putBoolean("global_sms_enabled", false);
            ed.putString("global_custom_message", "");
            ed.putBoolean("skip_call_log_on_block", false);
            ed.putBoolean("skip_missed_notification_on_block", false);
            // The write is asynchronous, but later reads from the same preferences see these
            // values in memory.
            ed.apply();

            // -- DND nur zurücksetzen, wenn Auto-DND aktiv war --
            if (p.getBoolean("auto_dnd_enabled", false)) {
                DndController.applyDnd(context, false);
                // Marker für Auto-DND zurücksetzen
                SharedPreferences s = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                // This is the same "settings" file as p, so the stored DND marker goes back to not
                // applied.
                s.edit().putBoolean("dnd_last_applied_state", false).apply();
            }

            AppStores.refresh(context);

            // setPackage limits both broadcasts to this app's own receivers.
            context.sendBroadcast(
                    new Intent("com.zenrorio.BADGE_UPDATE").setPackage(context.getPackageName())
            );
            context.sendBroadcast(
                    new Intent("com.zenrorio.CONTACTS_CHANGED").setPackage(context.getPackageName())
            );
        } finally {
            // Finishing in finally releases the broadcast even when a step throws.
            pendingResult.finish();
        }
    }
}
