/*
 * Keeps the blocked-calls notification channel and the number on notification 1101 in step with
 * the stored counters. setBadgeCount only updates or cancels a notification that is already posted
 * and never posts a new one. reapply uses the blocked count alone, or blocked plus reminder,
 * depending on a flag in the reminder preferences.
 */
package com.zenrorio.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.zenrorio.R;

/** Kanal und Launcher-Badge der blockierten Anrufe (Benachrichtigung 1101 auf "notthere_calls"). */
public final class CallsBadge {
    public static final int CALLS_NOTIFICATION_ID = 1101;

    /** Legt den Kanal "notthere_calls" an; der Launcher zeigt dessen Zahl als Badge. */
    public static void createChannel(Context ctx) {
        // Creating a channel that already exists keeps the settings the user changed, so this can
        // run on every start.
        NotificationChannel channel = new NotificationChannel("notthere_calls",
                ctx.getString(R.string.channel_calls_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(true);
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /** Setzt die Badge-Zahl auf der sichtbaren Benachrichtigung 1101; bei 0 wird sie entfernt. */
    public static void setBadgeCount(Context ctx, int total) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // A total of zero or less removes the notification instead of showing 0.
        if (total <= 0) {
            nm.cancel(CALLS_NOTIFICATION_ID);
            return;
        }
        // Only an already active 1101 is changed; when none is posted, nothing appears.
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            // Reposts only when the number differs; recoverBuilder keeps the rest of the
            // notification, and setOnlyAlertOnce keeps the update silent.
            if (sbn.getId() == CALLS_NOTIFICATION_ID && sbn.getNotification().number != total) {
                nm.notify(CALLS_NOTIFICATION_ID, Notification.Builder.recoverBuilder(ctx, sbn.getNotification())
                        .setNumber(total).setOnlyAlertOnce(true).build());
            }
        }
    }

    /** Wendet die gespeicherten Zähler erneut an; die Erinnerung zählt nur bei aktivem Reminder-Badge. */
    public static void reapply(Context ctx) {
        boolean reminderActive = ctx.getSharedPreferences("reminder", Context.MODE_PRIVATE)
                .getBoolean("badge_active", false);
        // e.g. 4 blocked and 1 reminder give 5 when the flag is set, otherwise 4.
        setBadgeCount(ctx, reminderActive ? AppSettings.getBadgeTotal(ctx) : AppSettings.getBlockedCount(ctx));
    }
}
