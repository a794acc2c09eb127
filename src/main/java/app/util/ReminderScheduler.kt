/*
 * Decides when the next reminder fires and arms an alarm for it; BootReceiver reads, writes and
 * arms the stored trigger time. All three schedule overloads end in schedule(ctx, days, policy),
 * which under a class lock either reuses the stored time or computes now plus days and stores it.
 * reschedule and scheduleAt arm an alarm without touching the stored time. pendingIntent builds
 * the request-code-7001 broadcast to ReminderAlarmReceiver, and deliverNow sends a separate
 * broadcast at once.
 */
package app.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.zenrorio.receiver.BootReceiver
import com.zenrorio.receiver.ReminderAlarmReceiver
import com.zenrorio.util.AppSettings
import com.zenrorio.util.ReminderScheduler.Policy
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Plant die Erinnerung: Anker in files/reminder/next_trigger.json + Alarm (Request-Code 7001) an
 * ReminderAlarmReceiver. KEEP behält einen gespeicherten Anker, REPLACE_FROM_NOW plant ab jetzt.
 */
object ReminderScheduler {

    /**
     * Keeps an existing stored anchor, so calling this again does not move the reminder; only when
     * none is stored is now plus the configured interval used.
     */
    @JvmStatic fun schedule(ctx: Context) = schedule(ctx, AppSettings.getReminderResetDays(ctx), Policy.KEEP)

    /**
     * An explicit interval restarts the countdown from now and overwrites the stored anchor, e.g.
     * days = 3 at time T stores and arms T + 259,200,000 ms.
     */
    @JvmStatic fun schedule(ctx: Context, days: Int) = schedule(ctx, days, Policy.REPLACE_FROM_NOW)

    /** Nach Reboot: Alarm ab jetzt; den Anker schreibt ReminderWorker nach der Zustellung fort. */
    @JvmStatic fun reschedule(ctx: Context) =
        scheduleAt(ctx, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(AppSettings.getReminderResetDays(ctx).toLong()))

    @JvmStatic fun schedule(ctx: Context, days: Int, policy: Policy) {
        // The lock turns read, compute and persist into one step, so two concurrent calls cannot
        // both find no anchor and store different times.
        synchronized(ReminderScheduler::class.java) {
            val kept = if (policy == Policy.KEEP) BootReceiver.readNextTriggerAt(ctx) else null
            val at = kept ?: (System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days.toLong()))
            // A kept anchor is already on disk and is not rewritten; it is armed as stored even if
            // it lies in the past.
            if (kept == null) BootReceiver.persistNextTrigger(ctx, at)
            scheduleAt(ctx, at)
        }
    }

    /** ExactAlarm (ohne Erlaubnis ungenau) auf den Reminder-Intent. */
    @JvmStatic fun scheduleAt(ctx: Context, at: Long) = BootReceiver.scheduleExact(ctx, at)

    /**
     * Names the single file under filesDir that holds the stored anchor.
     */
    @JvmStatic fun persistenceFiles(ctx: Context) = listOf(File(ctx.filesDir, "reminder/next_trigger.json"))

    /**
     * The fixed request code, component and action make every call return a PendingIntent matching
     * the previous one, and FLAG_UPDATE_CURRENT refreshes its extras instead of creating a second
     * one.
     */
    @JvmStatic fun pendingIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 7001,
        Intent(ctx, ReminderAlarmReceiver::class.java).setAction("com.zenrorio.action.REMINDER_EXACT_ALARM"),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /** Überfällige Erinnerung sofort zustellen (ReminderAlarmReceiver → ReminderWorker, via=fireNow). */
    @JvmStatic fun deliverNow(ctx: Context) = ctx.sendBroadcast(
        Intent(ctx, ReminderAlarmReceiver::class.java).setAction("com.zenrorio.action.REMINDER_FIRE_NOW")
    )
}
