/*
 * Handles the two actions from the reminder notification. Both actions restart the reminder timer
 * with the stored interval and dismiss the reminder notification. The "now" action also opens the
 * unavailable-contacts screen on top of its parent back stack. Any other action, or a missing one,
 * does nothing.
 */
package com.zenrorio.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.TaskStackBuilder
import com.zenrorio.service.ReminderForegroundService
import com.zenrorio.ui.UnavailableContactsActivity
import app.util.ReminderScheduler

/**
 * Verarbeitet Aktionen aus der Reminder-Notification:
 * - REMINDER_NOW   → UI öffnen + neuen Timer starten
 * - REMINDER_LATER → nur neuen Timer starten
 *
 * Hinweis: Beide Aktionen starten den Timer via ReminderScheduler.schedule(ctx, days) neu.
 */
class ReminderActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The stored interval defaults to 7 days and is clamped to 1..21, so a stored 0 becomes 1
        // and a stored 30 becomes 21.
        val days = prefs.getInt("reminder_reset_days", 7).coerceIn(1, 21)

        when (action) {
            "com.zenrorio.action.REMINDER_NOW" -> {
                // The reminder is rescheduled before the notification is removed and the screen is
                // launched.
                ReminderScheduler.schedule(context, days)
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(ReminderForegroundService.REMINDER_NOTIFICATION_ID)

                // UI öffnen
                val open = Intent(context, UnavailableContactsActivity::class.java)
                // Building the declared parent stack means Back from the opened screen leads into
                // the app rather than out of it.
                TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(open)
                    .startActivities()

                Log.d("ReminderActionReceiver", "✅ REMINDER_NOW → UI geöffnet & neu gestartet (+$days d)")
            }

            "com.zenrorio.action.REMINDER_LATER" -> {
                ReminderScheduler.schedule(context, days)
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(ReminderForegroundService.REMINDER_NOTIFICATION_ID)
                Log.d("ReminderActionReceiver", "⏩ REMINDER_LATER → neu gestartet (+$days d)")
            }
        }
    }
}
