package androidx.work.impl.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.bumptech.glide.d_2;
import com.zenrorio.R;

/** Kanal und Launcher-Badge der blockierten Anrufe (Benachrichtigung 1101 auf "notthere_calls"). */
public final class f_2 {
    private static final int CALLS_NOTIFICATION_ID = 1101;

    /** Legt den Kanal "notthere_calls" an; der Launcher zeigt dessen Zahl als Badge. */
    public static void r(Context ctx) {
        NotificationChannel channel = new NotificationChannel("notthere_calls",
                ctx.getString(R.string.channel_calls_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(true);
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /** Setzt die Badge-Zahl auf der sichtbaren Benachrichtigung 1101; bei 0 wird sie entfernt. */
    public static void f(Context ctx, int total) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (total <= 0) {
            nm.cancel(CALLS_NOTIFICATION_ID);
            return;
        }
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (sbn.getId() == CALLS_NOTIFICATION_ID && sbn.getNotification().number != total) {
                nm.notify(CALLS_NOTIFICATION_ID, Notification.Builder.recoverBuilder(ctx, sbn.getNotification())
                        .setNumber(total).setOnlyAlertOnce(true).build());
            }
        }
    }

    /** Wendet die gespeicherten Zähler erneut an; die Erinnerung zählt nur bei aktivem Reminder-Badge. */
    public static void h0(Context ctx) {
        boolean reminderActive = ctx.getSharedPreferences("reminder", Context.MODE_PRIVATE)
                .getBoolean("badge_active", false);
        f(ctx, reminderActive ? d_2.v(ctx) : d_2.o(ctx));
    }
}
