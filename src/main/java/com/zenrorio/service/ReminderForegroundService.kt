/*
 * A service that, each time it is started, briefly goes foreground with a quiet notification,
 * posts a high-priority reminder and stops itself again. onCreate registers a low-importance
 * channel for the foreground notification and a high-importance one for the reminder. The reminder
 * opens UnavailableContactsActivity with a back stack and offers "Später" and "Jetzt" actions
 * broadcast to ReminderActionReceiver. Before posting, it marks a badge as active in the
 * "reminder" preferences, reusing the previous token while the badge stays active, and asks
 * CallsBadge to reapply it.
 */
package com.zenrorio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.zenrorio.R
import com.zenrorio.receiver.ReminderActionReceiver
import com.zenrorio.ui.UnavailableContactsActivity
import com.zenrorio.util.CallsBadge

class ReminderForegroundService : Service() {

    /**
     * Returns null, so clients cannot bind; the service only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val fg = NotificationCompat.Builder(this, CHANNEL_ID_SERVICE)
            .setContentTitle(getString(R.string.reminder_foreground_title))
            .setContentText(getString(R.string.reminder_foreground_text))
            .setSmallIcon(R.drawable.ic_notification)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

        // Goes foreground at once on the service channel, which exists because onCreate ran first.
        startForeground(SERVICE_NOTIFICATION_ID, fg)
        showReminderNotification()
        // Removes only the service notification; the reminder has a different ID and stays
        // visible.
        stopForeground(true)
        stopSelf()
        // The system does not recreate the service after it is killed, since all its work runs in
        // this single call.
        return START_NOT_STICKY
    }

    private fun createNotificationChannels() {
        // Both channels share a name and description and differ in importance, lights, vibration
        // and badge.
        val serviceChannel = NotificationChannel(
            CHANNEL_ID_SERVICE,
            getString(R.string.channel_reminder_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.channel_reminder_desc)
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
        }

        val alertChannel = NotificationChannel(
            CHANNEL_ID_REMINDER,
            getString(R.string.channel_reminder_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.channel_reminder_desc)
            setShowBadge(true)
            enableLights(true)
            enableVibration(true)
        }

        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(serviceChannel)
        nm.createNotificationChannel(alertChannel)
    }

    private fun showReminderNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val contentIntent = Intent(this, UnavailableContactsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Builds the activity's parent stack so Back leads into the app; if that yields null, a
        // plain activity PendingIntent is used.
        val contentPending = TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(contentIntent)
            .getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            ?: PendingIntent.getActivity(
                this,
                0,
                contentIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        // Separate request codes and actions keep the two action PendingIntents from replacing
        // each other under FLAG_UPDATE_CURRENT.
        val laterIntent = PendingIntent.getBroadcast(
            this,
            REQ_LATER,
            Intent(this, ReminderActionReceiver::class.java).setAction("com.zenrorio.action.REMINDER_LATER"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val nowIntent = PendingIntent.getBroadcast(
            this,
            REQ_NOW,
            Intent(this, ReminderActionReceiver::class.java).setAction("com.zenrorio.action.REMINDER_NOW"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // setOnlyAlertOnce keeps a re-posted reminder under the same ID from sounding again while
        // it is still shown.
        val reminder = NotificationCompat.Builder(this, CHANNEL_ID_REMINDER)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.reminder_notification_title))
            .setContentText(getString(R.string.reminder_notification_text))
            .setContentIntent(contentPending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .setNumber(1)
            .addAction(NotificationCompat.Action(R.drawable.ic_notification, "Später", laterIntent))
            .addAction(NotificationCompat.Action(R.drawable.ic_notification, "Jetzt", nowIntent))
            .build()

        // Bestehendes Badge-Token weiterverwenden, solange der Badge aktiv ist
        val prefs = getSharedPreferences("reminder", MODE_PRIVATE)
        val active = prefs.getBoolean("badge_active", false)
        val prev = prefs.getLong("badge_token", -1L)
        // The old token is kept only if the badge is still active and the token is positive:
        // active with 5000 stored keeps 5000, while inactive or -1 takes the current time.
        val token = if (active && prev > 0) prev else System.currentTimeMillis()

        prefs.edit()
            .putBoolean("badge_active", true)
            .putLong("badge_token", token)
            .remove("badge_token_shown")
            .apply()

        CallsBadge.reapply(applicationContext)

        // A fixed ID, so a new reminder replaces any earlier one instead of stacking.
        nm.notify(REMINDER_NOTIFICATION_ID, reminder)
    }

    companion object {
        const val CHANNEL_ID_SERVICE  = "ReminderServiceChannel"
        const val CHANNEL_ID_REMINDER = "ReminderAlertChannel"

        /**
         * Differs from SERVICE_NOTIFICATION_ID, so stopForeground(true) does not remove the
         * reminder.
         */
        const val REMINDER_NOTIFICATION_ID = 1010
        private const val REQ_LATER = 2011
        private const val REQ_NOW   = 2012

        const val SERVICE_NOTIFICATION_ID = 1001
    }
}
