/*
 * Arms the end of a timed period twice, as an alarm and as unique WorkManager work, after storing
 * the end time in the settings preferences. cancel removes all three. resume arms both again from
 * the stored time, so the stored key is what carries the end across a reboot.
 */
package com.zenrorio.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Plant das Ende eines befristeten "alle nicht erreichbar": speichert settings/key_global_until und
 * stellt zu diesem Zeitpunkt DndRestoreAlarmReceiver (Alarm) und DndRestoreWorker (Rückfall) zu.
 */
object DndRestoreScheduler {

    @JvmStatic
    fun scheduleAt(ctx: Context, untilMs: Long) {
        // Stored first, so resume can still find the time if the process dies before the alarm
        // fires.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong("key_global_until", untilMs).apply()
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From API 31 exact alarms need permission; without it an inexact alarm is set that may
        // fire later, and the worker below covers the same moment.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, untilMs, alarm(ctx))
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, untilMs, alarm(ctx))
        // The delay is measured from now, so every call computes it anew for the same end time.
        val work = OneTimeWorkRequestBuilder<DndRestoreWorker>()
            .setInitialDelay(untilMs - System.currentTimeMillis(), TimeUnit.MILLISECONDS).build()
        // REPLACE under the name dnd_restore means a new end time drops any restore work queued
        // earlier.
        WorkManager.getInstance(ctx).enqueueUniqueWork("dnd_restore", ExistingWorkPolicy.REPLACE, work)
    }

    @JvmStatic
    fun cancel(ctx: Context) {
        // Removing the key stops resume from arming anything after a reboot.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("key_global_until").apply()
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarm(ctx))
        WorkManager.getInstance(ctx).cancelUniqueWork("dnd_restore")
    }

    /** Nach Reboot: ein noch gespeichertes Ende erneut einplanen (bereits vergangen → sofort). */
    @JvmStatic
    fun resume(ctx: Context) {
        // 0 means nothing is stored, so a missing key arms nothing.
        val until = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("key_global_until", 0L)
        if (until > 0L) scheduleAt(ctx, until)
    }

    /**
     * Request code 0 and the same receiver intent give a matching PendingIntent on every call,
     * which lets cancel find the alarm that scheduleAt set.
     */
    private fun alarm(ctx: Context) = PendingIntent.getBroadcast(
        ctx, 0, Intent(ctx, DndRestoreAlarmReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}
